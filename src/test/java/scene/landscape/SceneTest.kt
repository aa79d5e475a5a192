/*
 * Builds landscape parts on a VillageKit and checks their set-up values. The pond test ties the
 * main sheet's alpha and wave amplitude to the context's wind speed. The reflection waves at 2.5
 * times the main sheet, and the waves go flat once the season is winter. The hills test checks the
 * six hills' names and distances, the houses on the second hill, and the fog distance, static flag
 * and lock of sprites.
 */
package scene.landscape

import house.HousePart
import landscape.WeatherStage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parts.SpritePart
import water.WaterPart

@RunWith(RobolectricTestRunner::class)
class SceneTest {
    private val village = VillageKit()

    @Test
    fun pondWavesWithTheWindAndFreezesInWinter() {
        WeatherStage(village.renderer)
        village.context.setWindSpeed(10f)
        val pond = PondWaterPart().apply { setFreezeSeason(WaterPart.Season.WINTER) }
        village.landscape.getView().rootPart.add(pond)
        val sheet = pond.getSurface().getMainSheet()!!
        val reflection = pond.getSurface().reflectionSheets.single()
        assertEquals(0.55f, sheet.alphaFactor, 1e-5f)
        // At wind 10 the main sheet waves at 0.004 × 0.03, and the reflection at 2.5 times that.
        assertEquals(0.004f * 0.03f, sheet.waveAmplitude, 1e-8f)
        assertEquals(0.004f * 0.03f * 2.5f, reflection.waveAmplitude, 1e-8f)
        assertEquals(40f, reflection.span)
        assertEquals(330f, sheet.span)
        // The new wind only shows after frames run: amplitude falls to 0.001 × 0.03 and alpha from
        // 0.55 to 0.4.
        village.context.setWindSpeed(-15f)
        village.run(20)
        assertEquals(0.001f * 0.03f, sheet.waveAmplitude, 1e-8f)
        assertEquals(0.4f, sheet.alphaFactor, 1e-5f)
        village.context.setSeasonId("winter")
        village.run(20)
        // With the freeze season set to winter, switching the context's season to winter stops the
        // waves.
        assertEquals(0f, sheet.waveAmplitude)
    }

    @Test
    fun hillsStandBehindWithTheirHouses() {
        val hills = HillsLayer()
        assertEquals((1..6).map { "hill$it" }, hills.children.map { it.name })
        // Two hills stand at 1400, three at 4000 and the farthest at 12000.
        assertEquals(listOf(1400f, 1400f, 4000f, 4000f, 4000f, 12000f), hills.children.map { it.getDistance() })
        assertEquals(listOf("house2", "house3", "body"), hills.children[1].children.map { it.name })
        assertEquals(listOf("w1", "w2", "w3", "w4"), (hills.children[1].children[1] as HousePart).windows)
        val far = hills.children[5] as SpritePart
        assertEquals(12000f, far.getFogDistance())
        assertEquals(true, far.isStatic)
        assertEquals(true, (hills.children[0].children[2] as SpritePart).locked)
    }
}
