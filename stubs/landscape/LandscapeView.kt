// Stand-in for the GL landscape view: the view of a landscape with its tree of parts, camera,
// size and projection. It keeps what the code sets and draws nothing. Its projection is flat: a
// world x is the x on the screen, a depth z is the y of the image. The view is also the bus of the
// named events the landscape's walkers send each other.
package landscape

import events.EventBus
import render.LandscapeContext
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiRenderer
import stage.SceneWeather
import view.CameraParams

class LandscapeView(val landscape: Landscape) : EventBus() {
    /** The display object the parts are drawn in. */
    val root = Container()
    val rootPart = LandscapePart("root")
    private val config = ViewConfig()
    private var width = 1000f
    private var height = 800f
    private var scale = 1f
    private var cameraParams = CameraParams()
    private var play = false
    var horizonRange = floatArrayOf(0f, 0f)
        private set
    var focalRatio = 1f
        private set
    var density = 1f
        private set
    var maxDistance = Float.MAX_VALUE
        private set

    init {
        rootPart.attach(this, root)
    }

    /** The parts of the view, the root part first and then each part before the parts in it. */
    fun parts(): Sequence<LandscapePart> = sequence {
        val stack = ArrayDeque(listOf(rootPart))
        while (stack.isNotEmpty()) {
            val part = stack.removeFirst()
            yield(part)
            stack.addAll(0, part.children)
        }
    }

    val renderer: PixiRenderer
        get() = landscape.renderer

    val context: LandscapeContext
        get() = landscape.getContext()

    val weather: SceneWeather
        get() = context.weather

    @JvmName("rendererOf")
    fun getRenderer(): PixiRenderer = renderer

    @JvmName("weatherOf")
    fun getWeather(): SceneWeather = weather

    fun getConfig(): ViewConfig = config

    fun setHorizonRange(top: Float, bottom: Float) {
        horizonRange = floatArrayOf(top, bottom)
    }

    fun setFocalRatio(value: Float) {
        focalRatio = value
    }

    fun setDensity(value: Float) {
        density = value
    }

    fun setMaxDistance(value: Float) {
        maxDistance = value
    }

    fun setSize(width: Float, height: Float, scale: Float) {
        this.width = width
        this.height = height
        this.scale = scale
    }

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    fun getScale(): Float = scale

    fun setCameraParams(value: CameraParams) {
        cameraParams = value
    }

    fun getCameraParams(): CameraParams = cameraParams

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        rootPart.play(value)
    }

    /** The world depth of the image y [y]. */
    fun mapZ(y: Float): Float = y

    /** The world x of the image x [x] at depth [z]. */
    fun mapX(x: Float, z: Float): Float = x

    fun dispose() {
        rootPart.detach()
        root.dispose()
    }
}

/** The view's camera: the azimuth its distances are measured along. */
class ViewConfig {
    var geoCameraAzimuth = 1f
}

/** The heads-up display over a landscape. */
class LandscapeHud(private val widget: DisplayObject?) {
    fun getWidget(): DisplayObject? = widget
}
