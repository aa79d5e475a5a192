/*
 * Builds the whole village LandscapeScene over a temporary folder of fake skeleton zips and checks
 * it from set-up to disposal. The location is pointed at a country through a cached LocationInfo,
 * and the season is winter. The scene is laid out 1200 by 800 at scale 2 and preloaded. After play
 * starts, the looper runs in 100 ms steps until every expected actor is in the life container. The
 * test then checks skins, visibility and positions, the grandparents' scripts, the region tracker,
 * screenshot preparation and disposal.
 */
package scene.landscape

import app.actor.LandscapeSpineActor
import app.grandpa.SceneController
import android.os.Looper
import core.AppEnvironment
import java.util.concurrent.TimeUnit
import landscape.WeatherStage
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import landscape.LandscapeHud
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import parts.ForegroundPart
import render.LandscapeContext
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.EmptyTask
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfo

@RunWith(RobolectricTestRunner::class)
class VillageSceneTest {
    private val renderer = PixiRenderer(AppEnvironment.threadController)
    private val context = LandscapeContext(renderer)
    private val dir = Files.createTempDirectory("village").toFile()
    private val location = Location(LocationManager(), "village")

    /**
     * Each zip holds name.atlas, name.png and a 32-byte .skel for every skeleton name given, so
     * one zip, such as grandpa's, can carry several actors.
     */
    private fun zip(name: String, vararg skels: String) = ZipOutputStream(File(dir, "$name.zip").outputStream()).use { out ->
        (listOf("$name.atlas", "$name.png") + skels.map { "$it.skel" }).forEach { out.putNextEntry(ZipEntry(it)); out.write(ByteArray(32)) }
    }

    private fun goTo(country: String) {
        // A location info built from minimal server JSON holding only id and country_id. It is put
        // into LocationInfoCache before select so the location can find it by id.
        val info = LocationInfo(ServerLocationInfo(JsonUtil.parseObject("""{"id":"$country","country_id":"$country"}""")))
        LocationInfoCache.map[country] = info
        location.select(info.id)
    }

    @Test
    fun villageBuildsItsPartsAndActorsAndPlaysThem() {
        listOf("dog", "cat", "cow", "horse", "pig", "grandma").forEach { zip(it, it) }
        zip("grandpa", "grandpa", "fisherman", "door", "snowman", "tree", "tree_add", "well", "stump")
        zip("chicken", "chicken_1", "chicken_2")
        goTo("us")
        context.setLocation(location)
        context.setSeasonId("winter")
        // The UI atlas task is handed over already finished.
        context.setUiAtlasTask(EmptyTask().also { it.start(); it.done() })
        WeatherStage(renderer)
        val scene = LandscapeScene()
        scene.setup(context)
        scene.dirPath = dir.path
        scene.init()
        scene.layout(1200f, 800f, 2f)
        val root = scene.getView().rootPart
        assertEquals("season", root.children[0].getSwitchKey())
        // The root's first child switches on the season key, and its children are the scene's
        // layers in this order.
        assertEquals(listOf("hills", "firs", "life", "balloons", "birds", "pond_water/water_part", "ground", "road", "ground_front", "effects"), root.children[0].children.map { it.name })
        assertEquals(listOf("fence", "house", "house_ground_cover", "garland_mc", "newyearTree", "well_rocks", "pond_bottom", "pond_top"), scene.life.children.map { it.name })
        val camera = scene.getView().getCameraParams()
        assertEquals(listOf(-220f, 600f, 1480f, 270f, 300f), listOf(camera.getShiftX(), camera.getCenterX(), camera.getViewWidth(), camera.getNearDistance(), camera.getFarDistance()))
        val parent = CompositeTask()
        scene.preload(parent)
        parent.start()
        shadowOf(Looper.getMainLooper()).idle()
        // After preload, the UI atlas load task points at the ui path inside the scene folder.
        assertEquals(dir.path + "/ui", (scene.getUiAtlasLoadTask() as rs.lib.mp.pixi.TextureAtlasLoadTask).path)

        scene.setPlay(true)
        val names = listOf("grandpa", "grandma", "pig", "chicken", "door_spn", "snowman_spn", "tree_spn", "tree_add_spn", "well_spn", "stump_spn")
        val container = scene.life.getContainer()
        // Runs 300 rounds and advances virtual time by 100 ms only while some named actor is still
        // missing from the container.
        repeat(300) {
            if (!names.all { n -> container.children.any { it.name == n } }) shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
        val actors = container.children.associateBy { it.name }
        // The tree plays on as the village orders its actors by depth.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertTrue((actors["tree_spn"] as LandscapeSpineActor).spine.isPlaying)
        // The skins checked here are those expected for the us location and the winter season set
        // above.
        assertEquals("american", (actors["door_spn"] as LandscapeSpineActor).spine.skeleton.skin)
        assertTrue(actors["snowman_spn"]!!.isVisible && actors["tree_add_spn"]!!.isVisible && !actors["pig"]!!.isVisible)
        assertEquals(25f, (actors["snowman_spn"] as LandscapeSpineActor).worldX, 0.01f)
        assertEquals(481f, (actors["snowman_spn"] as LandscapeSpineActor).worldZ)
        val grandpa = actors["grandpa"] as LandscapeSpineActor
        assertEquals("holiday", grandpa.spine.skeleton.skin)
        assertTrue(grandpa.script is SceneController && grandpa.isPlay)
        assertTrue((actors["grandma"] as LandscapeSpineActor).script is app.grandma.GrandmaActor)
        // A touch-up event on grandpa switches his skin from holiday to default.
        grandpa.handleTouch(rs.lib.mp.pixi.TouchEvent("up", false))
        assertEquals("default", grandpa.spine.skeleton.skin)

        // The region follows the location; only a change is told.
        var changes = 0
        scene.regionTracker.getRegionChanged().add { changes++ }
        // Selecting ru twice fires regionChanged once, so selecting the same region again is not
        // reported.
        goTo("ru")
        goTo("ru")
        assertEquals(ClimateRegionTracker.Region.RUSSIA, scene.regionTracker.getRegion())
        assertEquals(1, changes)

        val hud = DisplayObject()
        scene.setHud(LandscapeHud(hud))
        var shot = false
        // prepareShot calls back at once here. When it does, the HUD is hidden, grandpa's play is
        // stopped and the foreground offset is 8.
        scene.prepareShot("share") { shot = true }
        assertTrue(shot && !hud.isVisible && !grandpa.isPlay)
        assertEquals(8f, (root.findChild("foreground") as ForegroundPart).getOffset())
        // Disposing the scene disposes its actors, as grandpa shows.
        scene.dispose()
        assertTrue(grandpa.isDisposed)
    }
}
