// Stand-in for the GL landscape view's water: a surface of wave sheets drawn over a part of the
// landscape. It keeps the sheets and what is set on them, and draws nothing. While the part is
// attached, each tick of the renderer asks the part to update its sheets.
package water

import landscape.LandscapePart
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture

enum class WaterKind { SEA, LAKE, POND }

/** A sheet of waves drawn with a texture. */
class WaterSheet(val texture: Texture?) {
    var period = 0L
    var waveSpeed = 0f
    var cellSize = 0f
        private set
    var perspective = 0f
        private set
    var top = 0f
        private set
    var x = 0f
        private set
    var span = 0f
        private set
    var focalLength = 0f
        private set
    var depth = 0f
        private set
    var waveAmplitude = 0f
        private set
    var alphaFactor = 1f
        private set

    fun setCellSize(value: Float) { cellSize = value }
    fun setPerspective(value: Float) { perspective = value }
    fun setTop(value: Float) { top = value }
    fun setX(value: Float) { x = value }
    fun setSpan(value: Float) { span = value }
    fun setFocalLength(value: Float) { focalLength = value }
    fun setDepth(value: Float) { depth = value }
    fun setWaveAmplitude(value: Float) { waveAmplitude = value }
    fun setAlphaFactor(value: Float) { alphaFactor = value }
}

/** The water's surface: its bounds, its main sheet and the sheets of its reflections. */
class WaterSurface {
    var bounds = Rectangle()
        private set
    private var mainSheet: WaterSheet? = null
    val reflectionSheets = ArrayList<WaterSheet>()
    var topReflection: DisplayObject? = null
        private set

    fun setBounds(value: Rectangle) { bounds = value }
    fun setMainSheet(value: WaterSheet?) { mainSheet = value }
    fun getMainSheet(): WaterSheet? = mainSheet
    fun addReflectionSheet(sheet: WaterSheet) { reflectionSheets.add(sheet) }
    fun setTopReflection(value: DisplayObject?) { topReflection = value }
}

/**
 * Water drawn in the display object [contentName]. It freezes in its freeze season; while it is not
 * frozen, reflections are drawn when [isReflectionEnabled].
 */
abstract class WaterPart(val contentName: String, parentName: String?) : LandscapePart(contentName) {
    enum class Season { SPRING, SUMMER, AUTUMN, WINTER }

    private val surface = WaterSurface()
    private var kind = WaterKind.LAKE
    private var freezeSeason: Season? = null
    var isReflectionEnabled = true
    var distanceRange = floatArrayOf(0f, 0f)
        private set
    var topReflectionDistance = 0f
        private set
    private val tick: (Long) -> Unit = { update() }

    fun getSurface(): WaterSurface = surface

    fun setWaterKind(value: WaterKind) { kind = value }
    fun getWaterKind(): WaterKind = kind
    fun setFreezeSeason(value: Season?) { freezeSeason = value }
    fun setDistanceRange(near: Float, far: Float) { distanceRange = floatArrayOf(near, far) }
    fun setTopReflectionDistance(value: Float) { topReflectionDistance = value }

    /** True in the freeze season of the landscape's day. */
    fun isFrozen(): Boolean = freezeSeason?.name?.lowercase() == getWeather().day.getSeasonId()

    /** A reflection sheet like [sheet]. */
    fun createReflection(sheet: WaterSheet): WaterSheet = WaterSheet(sheet.texture).also {
        it.period = sheet.period
        it.waveSpeed = sheet.waveSpeed
        it.setCellSize(sheet.cellSize)
        it.setPerspective(sheet.perspective)
        it.setTop(sheet.top)
        it.setX(sheet.x)
        it.setSpan(sheet.span)
        it.setFocalLength(sheet.focalLength)
    }

    /** Updates the sheets as a frame of the renderer does. */
    fun update() {
        if (surface.getMainSheet() == null) return
        updateSheets()
        surface.reflectionSheets.forEach { updateReflectionSheet(it) }
    }

    protected abstract fun createSheets()

    protected abstract fun updateSheets()

    protected open fun updateReflectionSheet(msheet: WaterSheet) {
    }

    override fun doAttach() {
        content = DisplayObject().also {
            it.name = contentName
            getContainer().addChild(it)
        }
        createSheets()
        update()
        requireView().context.ticker.onTick.add(tick)
    }

    override fun doDetach() {
        requireView().context.ticker.onTick.remove(tick)
    }
}
