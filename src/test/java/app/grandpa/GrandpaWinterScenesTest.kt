/*
 * Runs grandpa's winter scenes on a village landscape set to winter. The init block makes grandpa
 * run the controller as his script and writes a grandpa.zip of atlas, png and skel entries into
 * the landscape directory. Tests start scenes through controller.runScene, either from the SCENES
 * factory map or built directly, and wait with an until wrapper. On a timeout the wrapper adds the
 * trace, state, clip, x and route to the error. The snowman test checks the build timestamp stored
 * in the landscape info's custom JSON. It also checks that a second snowman scene builds nothing.
 * The ski test checks the route and the slow-down after a "beware_road" event.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import core.AppEnvironment
import events.EventBus
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import mood.Mood
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.json.JsonUtil
import scene.landscape.VillageKit
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
class GrandpaWinterScenesTest {
    private val village = VillageKit()
    private val grandpa = village.life.getGrandpa().also { village.life.spineActor = village.actor("pig") }
    private val controller = SceneController(grandpa)
    private val view = village.landscape.getView()
    /**
     * The same info is handed to setup and later read for the snowman build timestamp.
     */
    private val info = LandscapeInfo("village").also { village.landscape.setup(village.context, it) }

    init {
        // The init block runs after the property initializers above, so the season is set on a
        // landscape that is already set up.
        village.context.weather.day.setSeasonId("winter")
        // Grandpa runs the controller itself, so the tests start scenes through
        // controller.runScene instead of grandpa.runScript.
        grandpa.runScript(controller)
        // Writes six entries, three file kinds for each of two names, each holding 32 zero bytes.
        ZipOutputStream(File(village.landscape.dirPath, "grandpa.zip").outputStream()).use { out ->
            listOf("grandpa", "snowman").flatMap { listOf("$it.atlas", "$it.png", "$it.skel") }.forEach { out.putNextEntry(ZipEntry(it)); out.write(ByteArray(32)) }
        }
    }

    /**
     * Reads grandpa's spine state directly; track 0 by default, and null when nothing plays on
     * that track.
     */
    private fun clip(track: Int = 0) = grandpa.spine.state.getCurrent(track)?.animationName

    /**
     * Rethrows any IllegalStateException from runUntil with the scene's trace, state, clip,
     * grandpa's x and route in the message, and keeps the original as the cause.
     */
    private fun VillageKit.until(scene: HomeScene, done: () -> Boolean) = try { runUntil(done = done) } catch (e: IllegalStateException) { throw IllegalStateException(scene.commandTrace.toString() + " " + scene.currentState + " " + clip() + " " + grandpa.worldX + " " + scene.route, e) }

    @Test
    fun buildsTheSnowmanPartByPartAndKeepsWhenItWasBuilt() {
        val before = AppEnvironment.currentTimeMs()
        // checkNotNull fails if no factory is registered under the key; the factory's result is
        // then cast to the concrete scene.
        val scene = checkNotNull(SceneController.SCENES["grandpa_snowman"])(controller, grandpa, controller.random) as GrandpaSnowman
        controller.runScene(scene)
        village.until(scene) { scene.currentState == 2000 }
        val snowman = village.life.getContainer().children.first { it.name == "snowman_spn" } as LandscapeSpineActor
        // Grandpa must stand 125 units left of path node 9.
        assertEquals(village.life.paths.getNode(9).position.x - 125f, grandpa.worldX, 0.01f)
        // The snowman's Z must be one more than grandpa's.
        assertEquals(grandpa.worldZ + 1f, snowman.worldZ, 0.01f)
        assertTrue(snowman.isVisible)
        assertEquals(listOf("snowman/part_1", "part_1"), listOf(clip(), snowman.spine.state.getCurrent(0)?.animationName))
        village.until(scene) { scene.currentCmd == 2 }
        assertEquals(listOf("snowman/part_3", "part_3"), listOf(clip(), snowman.spine.state.getCurrent(0)?.animationName))
        village.until(scene) { scene.currentCmd == 4 }
        assertEquals("joy/joy_jump", clip())
        // Once the snowman is done, it runs head and eye clips on tracks 2 and 1.
        assertEquals("head/to_right", snowman.spine.state.getCurrent(2)?.animationName)
        assertEquals("eye/blink", snowman.spine.state.getCurrent(1)?.animationName)
        val built = JsonUtil.getLong(info.customJson, "snowman_build_timestamp", 0L)
        // Reading with a default of 0 makes a missing key fail the range check, since 0 lies
        // before the start time.
        assertTrue(built in before..AppEnvironment.currentTimeMs())
        village.until(scene) { scene.isFinished }
        assertTrue(scene.commandTrace.toString(), scene.commandTrace.containsAll(listOf("STATE_2000 3", "STATE_2000 4", "ROUTE 2", "HOME_IN 0", "FINISH 0")))
        // The built snowman actor stays in place after the scene finishes.
        assertFalse(snowman.isDisposed)

        // It stands now: another snowman scene has nothing to build.
        val again = GrandpaSnowman(controller, grandpa, Mood(view), 0)
        controller.runScene(again)
        village.runUntil { again.isFinished }
        // A second scene must reach isFinished without entering any STATE_2000 command.
        assertFalse(again.commandTrace.any { it.startsWith("STATE_2000") })
    }

    @Test
    fun skisAlongTheRouteByHisClipsAndSlowsDownForTheRoad() {
        val scene = checkNotNull(SceneController.SCENES["grandpa_ski"])(controller, grandpa, controller.random) as GrandpaSki
        controller.runScene(scene)
        village.until(scene) { scene.currentState == 1 }
        assertTrue(clip() in listOf("ski/push2", "ski/walk2", "ski/walk"))
        val start = grandpa.worldX
        // The sign flips for direction 1, so progress counts as positive either way. Example:
        // start 100, x 78, direction 1 gives (78 - 100) * -1 = 22, which is more than 20.
        val sign = if (grandpa.direction == 1) -1 else 1
        village.until(scene) { (grandpa.worldX - start) * sign > 20f }
        assertTrue(clip()!!.startsWith("ski/"))
        assertEquals(scene.commandTrace.toString(), listOf(24, 5, 1, 21, 22), scene.route)

        view.dispatch(EventBus.Event("beware_road"))
        // Checked right after the dispatch, so the switch to ski/walk happens inside the dispatch
        // itself.
        assertEquals("ski/walk", clip())
        village.until(scene) { clip() == "ski/walk" && scene.currentState == 1 }
        // Only his ski walk clip takes him into the depth.
        grandpa.spine.state.setAnimation(0, "walk/0", false)
        // With walk/0 on track 0 the vertical speed must be exactly 0.
        assertEquals(0f, scene.getVerticalSpeed(), 0f)
    }
}
