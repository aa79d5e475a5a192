/*
 * Drives the pond's water surface. createSheets builds one main WaterSheet sized by the vector
 * scale and, when reflections are enabled, a reflection sheet derived from it. updateSheets and
 * updateReflectionSheet then set each sheet's wave amplitude and alpha from the current wind
 * speed. doAttach hooks a sibling named topReflection, if present, as the top reflection.
 */
package scene.landscape

import landscape.WeatherStage
import interpolation.Interpolator
import interpolation.Node
import rs.lib.mp.pixi.Rectangle
import mathutil.MathHelper
import text.Format
import water.WaterKind
import water.WaterPart
import water.WaterSheet
import kotlin.math.abs

class PondWaterPart : WaterPart("pond_water/water_part", null) {
    /**
     * Maps absolute wind speed to a wave coefficient whose nodes rise from 0.002 at 0 to 0.004 at
     * 10, then fall to 0.001 at 15.
     */
    private val waterCurve = Interpolator(Node(0f, 0.002f),
        Node(10f, 0.004f),
        Node(15f, 0.001f)
    )

    init {
        setWaterKind(WaterKind.POND)
    }

    /**
     * Wind speed 0 gives alpha 0.4 and 20 gives 0.7.
     */
    private fun getAlpha(): Float {
        return MathHelper.map(getWeather().getWindSpeed(), 0f, 20f, 0.4f, 0.7f)
    }

    /**
     * A frozen pond has no waves; otherwise, wind 10 gives 0.004 × 0.03 = 0.00012, and negative
     * wind speeds use the same curve as positive ones.
     */
    private fun getWaveOffset(): Float {
        val windSpeed = getWeather().getWindSpeed()
        if (isFrozen()) return 0.0f
        val coeff = waterCurve.get(abs(windSpeed))
        return coeff * 0.03f
    }

    override fun createSheets() {
        val ls = getVectorScale()
        // The 330 × 40 pond rectangle is scaled, so vector scale 2 gives 660 × 80.
        val bounds = Rectangle(pondBounds.x * ls, pondBounds.y * ls, pondBounds.width * ls, pondBounds.height * ls)
        getSurface().setBounds(bounds)
        setDistanceRange(400f, 500f)
        val stage = WeatherStage.getInstance()
        val waterTexture = stage.textureRepo.waterTexture
        val mesh = WaterSheet(waterTexture)
        getSurface().setMainSheet(mesh)
        // Geometry is written in unscaled units times ls; at scale 2 the cell is 10, top 420, x
        // 330 and span 660.
        mesh.setCellSize(5 * ls)
        mesh.period = 1800L
        mesh.waveSpeed = 120f
        mesh.setPerspective(120f)
        mesh.setTop(210f * ls)
        mesh.setX(165f * ls)
        mesh.setSpan(330 * ls)
        mesh.setFocalLength(300f)
        mesh.setDepth(920f)
        if (isReflectionEnabled) {
            val botReflectionMesh = createReflection(mesh)
            botReflectionMesh.setSpan(40f * ls)
            botReflectionMesh.setDepth(920f)
            botReflectionMesh.waveSpeed = 20f
            getSurface().addReflectionSheet(botReflectionMesh)
        }
    }

    override fun updateReflectionSheet(msheet: WaterSheet) {
        // Reflections ripple 2.5 times as strongly as the main sheet.
        msheet.setWaveAmplitude(getWaveOffset() * 2.5f)
        msheet.setAlphaFactor(getAlpha())
    }

    override fun updateSheets() {
        // Throws if createSheets has not yet installed the main sheet.
        val mesh = getSurface().getMainSheet() ?: throw IllegalStateException("Required value was null.")
        mesh.setWaveAmplitude(getWaveOffset())
        mesh.setAlphaFactor(getAlpha())
    }

    override fun doAttach() {
        super.doAttach()

        // Throws when content is null; a missing topReflection sibling is skipped silently.
        val houseLandscape = content ?: throw IllegalStateException("Required value was null.")
        val parent = houseLandscape.requireParent()
        val topReflectionHash = Format.hash("topReflection")
        val topReflectionSheet = parent.children.firstOrNull { it.nameHash == topReflectionHash }
        if (topReflectionSheet != null) {
            getSurface().setTopReflection(topReflectionSheet)
            setTopReflectionDistance(500f)
        }
    }

    companion object {
        private val pondBounds = Rectangle(0f, 0f, 330f, 40f)
    }
}
