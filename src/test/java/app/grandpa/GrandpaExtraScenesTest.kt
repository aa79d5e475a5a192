/*
 * Checks grandpa's short scenes in a VillageKit whose house spine is the door_spn actor: shaking
 * his fist at the door, peeping out with a candle, feeding the chickens and sledding with the pig.
 * scene builds a scene from SceneController.SCENES with Random(0), so its random choices repeat on
 * every run.
 */
package app.grandpa

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scene.landscape.VillageKit
import script.Script
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class GrandpaExtraScenesTest {
    private val village = VillageKit()
    private val grandpa = village.life.getGrandpa()
    private val controller = SceneController(grandpa)
    private val door = village.actor("door_spn").also { village.life.houseSpine.root = it; village.life.houseSpine.setSpine(it.spine) }

    private fun scene(id: String): HomeScene = SceneController.SCENES.getValue(id)(controller, grandpa, Random(0)) as HomeScene

    /**
     * Gives the clip the scene recorded for track 0.
     */
    private fun HomeScene.clip() = trackAnimations[0]

    @Test
    fun shakesHisFistAtTheDoorAndPeepsOutWithACandle() {
        val fist = SingleActionScene(controller, grandpa, 0)
        grandpa.runScript(fist)
        village.runUntil { fist.currentState == 2000 }
        assertEquals("mini_scene/shake_ones_fist", fist.clip())
        // He shows in the door at full alpha and worldY -7 while the door plays its own clip, and
        // he is hidden again once the scene ends.
        assertEquals(1f, grandpa.spine.alpha, 0f)
        assertEquals(-7f, grandpa.worldY, 0f)
        assertEquals("shake one's fist", door.spine.state.getCurrent(0)?.animationName)
        village.runUntil { fist.isFinished }
        assertEquals(0f, grandpa.spine.alpha, 0f)

        val candle = SingleActionScene(controller, grandpa, 5)
        grandpa.runScript(candle)
        village.runUntil { candle.currentState == 2005 }
        assertEquals("mini_scene/peep_out_candle", candle.clip())
        village.run(500)
        // Half a second into the candle clip, the flame slot has a colour transform.
        assertNotNull(grandpa.spine.slotColorTransforms["flame"])
        village.runUntil { candle.isFinished }
    }

    @Test
    fun walksOutToFeedTheChickensTwiceAndBackIn() {
        val chicken = village.actor("chicken_1")
        val scene = SingleActionScene(controller, grandpa, 1)
        grandpa.runScript(scene)
        village.runUntil { scene.currentState == 2001 }
        assertEquals("feed_chicken", scene.clip())
        // Waits until the chicken stands exactly 30 px to the right of node 25.
        village.runUntil { chicken.worldX == village.life.paths.getNode(25).position.x + 30f }
        village.runUntil(120_000) { scene.isFinished }
        val trace = scene.commandTrace.filter { it.startsWith("FEED") || it.startsWith("WALK") || it.startsWith("HOME") }
        // Only feeding, walking and home commands are kept: he feeds twice between leaving home
        // and going back.
        assertEquals(listOf("HOME_OUT 0", "WALK 20", "FEED_CHICKEN 0", "FEED_CHICKEN 0", "WALK 2", "WALK 2", "HOME_IN 0"), trace)
    }

    @Test
    fun sledsAcrossTheViewWithThePigFromTheRegistry() {
        val scene = scene("grandpa_pig_sledding")
        grandpa.runScript(scene)
        village.runUntil { scene.clip() == "sled/walk" }
        assertNotNull(grandpa.spine.slotSkeletons["sled"])
        // The sled is drawn as a slot skeleton, and culling is off while he crosses the view.
        assertFalse(grandpa.spine.isCulling)
        val pig = village.life.spineActor
        village.runUntil { pig.spine.state.getCurrent(0) != null }
        assertEquals("sled/idle", pig.spine.state.getCurrent(0)?.animationName)
        assertTrue(pig.isVisible && pig.parent == village.life.getContainer())
        val trace = scene.commandTrace
        // Either direction may be picked: an x offset of 100 with route offset 22, or -100 with
        // 24.
        assertTrue(trace.toString(), "OFFSET_X 100" in trace && "ROUTE_OFFSET 22" in trace || "OFFSET_X -100" in trace && "ROUTE_OFFSET 24" in trace)
        village.runUntil(120_000) { scene.isFinished }
        assertTrue((scene("grandpa_single_action") as Script).let { it is SingleActionScene })
    }
}
