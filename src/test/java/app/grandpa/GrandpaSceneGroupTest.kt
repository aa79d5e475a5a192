/*
 * Runs grandpa's scripted activities in a simulated village under Robolectric. For each scene it
 * checks the state, the current clip, the command trace and grandpa's world position while the
 * scene runs. Every test builds one scene on the shared grandpa and controller and starts it with
 * runScript. It then advances the village with runUntil until a state, a command index or a trace
 * entry shows up. It then dispatches a "rain" event through the landscape view and checks how the
 * scene winds down. JUnit builds a new instance for each test, so each test gets a fresh village.
 */
package app.grandpa

import events.EventBus
import mood.Mood
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scene.landscape.VillageKit

@RunWith(RobolectricTestRunner::class)
class GrandpaSceneGroupTest {
    private val village = VillageKit()
    /**
     * Sets life.spineActor just after getGrandpa returns. Property initializers run top to bottom,
     * so this happens before the SceneController below is built from grandpa.
     */
    private val grandpa = village.life.getGrandpa().also { village.life.spineActor = village.actor("pig") }
    private val controller = SceneController(grandpa)
    private val view = village.landscape.getView()

    /**
     * Reads the clip name at index 0 of the scene's trackAnimations, so every clip assert in this
     * class looks at that one track.
     */
    private fun HomeScene.clip() = trackAnimations[0]

    @Test
    fun sunbathesNakedUntilTheRainSendsHimHome() {
        val scene = GrandpaSunbathe(controller, grandpa, 1)
        grandpa.runScript(scene)
        // Each runUntil keeps stepping the village until its condition holds, so a later wait can
        // only start once the earlier one has been met.
        village.runUntil { scene.currentState == 2000 }
        assertTrue(grandpa.spine.skeleton.skin!!.startsWith("naked_"))
        assertEquals("sunbathe/start", scene.clip())
        // Any state from 2002 to 2005 is accepted here; the next assert accepts any of the four
        // idle, rotation or stomach clips.
        village.runUntil { scene.currentState in 2002..2005 }
        assertTrue(scene.clip() in listOf("sunbathe/idle", "sunbathe/idle2", "sunbathe/rotation", "sunbathe/idle_stomach"))

        view.dispatch(EventBus.Event("rain"))
        // Waits for the stop entry first and then for state 500. The containsAll afterwards checks
        // that ROUTE 2 and STAND 0 were also issued along the way.
        village.runUntil { "SUNBATHE_STOP 0" in scene.commandTrace }
        village.runUntil { scene.currentState == 500 }
        assertTrue(scene.commandTrace.containsAll(listOf("ROUTE 2", "STAND 0")))
    }

    @Test
    fun feedsTheChickensFromTheBenchAndGetsUpInTheRain() {
        val scene = GrandpaBenchChicken(controller, grandpa, Mood(view))
        grandpa.runScript(scene)
        village.runUntil { scene.currentState == 2002 }
        assertEquals("bench/bench_idle_feed_chicken", scene.clip())
        // While he sits on the bench, grandpa's worldY must be -10, within 0.01.
        assertEquals(-10f, grandpa.worldY, 0.01f)
        // Trace entries are "NAME arg" strings. containsAll ignores their order and any other
        // entries between them.
        assertTrue(scene.commandTrace.containsAll(listOf("OFFSET_X 25", "WALK_OFFSET 34", "SIT 0", "ACTION 3")))

        view.dispatch(EventBus.Event("rain"))
        village.runUntil { "RUN_MODE 0" in scene.commandTrace }
        village.runUntil { "GETUP 0" in scene.commandTrace }
        village.runUntil { scene.currentState == 500 }
    }

    @Test
    fun theRainDanceEndsInAJoyJumpAndRaisesHisMood() {
        // Mood starts at 0.2 so that the rise after the rain can be checked.
        val mood = Mood(view).apply { level = 0.2f }
        val scene = ShamanActionScene(controller, grandpa, mood, 1)
        grandpa.runScript(scene)
        village.runUntil { scene.currentState == 2000 && scene.currentCmd == 3 }
        assertEquals("schaman/dance", scene.clip())
        // Only ACTION entries are kept and compared as an exact list, so ACTION 1 must never have
        // run and the order must be 0, 2, 3.
        assertEquals(listOf("ACTION 0", "ACTION 2", "ACTION 3"), scene.commandTrace.filter { it.startsWith("ACTION") })

        view.dispatch(EventBus.Event("rain"))
        // Checked right after the dispatch with no village step between, so the mood has to change
        // inside the dispatch: 0.2 plus 0.5 gives 0.7.
        assertEquals(0.7f, mood.level, 0.001f)
        village.runUntil { scene.currentCmd == 4 }
        assertEquals("joy/joy_jump", scene.clip())
        village.runUntil { scene.currentState == 500 }
    }

    @Test
    fun drinksHisCoffeeOnTheBenchUntilTheRain() {
        val scene = CoffeeScene(controller, grandpa, Mood(view), 1)
        grandpa.runScript(scene)
        village.runUntil { scene.currentState == 2002 }
        assertEquals("coffee/idle_sniff", scene.clip())
        // Grandpa must stand 25 units to the right of path node 34, within 1 unit.
        assertEquals(village.life.paths.getNode(34).position.x + 25f, grandpa.worldX, 1f)
        // && binds tighter than ||. The wait ends in state 2002 with a command other than 3, or as
        // soon as the trace has more than six entries.
        village.runUntil { scene.currentState == 2002 && scene.currentCmd != 3 || scene.commandTrace.size > 6 }

        view.dispatch(EventBus.Event("rain"))
        village.runUntil { "GETUP 0" in scene.commandTrace }
        // Checked only once GETUP has appeared, so RUN_MODE must have been issued by then.
        assertTrue("RUN_MODE 0" in scene.commandTrace)
        village.runUntil { scene.currentState == 500 }
    }

    @Test
    fun fishesThroughTheIceAndPullsUpAFishOrJunk() {
        val scene = WinterFishingScene(controller, grandpa, 1)
        grandpa.runScript(scene)
        village.runUntil { scene.currentState == 2000 && scene.currentCmd == 1 }
        assertEquals("winter_fishing/drill_hole", scene.clip())
        village.runUntil { scene.currentState == 2000 && scene.currentCmd >= 5 }
        val slots = grandpa.spine.slotAttachments
        // Command 5 means a fish slot (one of four names) with an empty garbage slot. Any higher
        // command means a garbage slot (one of three names) with an empty fish slot, so exactly
        // one slot is filled.
        if (scene.currentCmd == 5) assertTrue(slots["fish"] in listOf("fish_1", "fish_2", "fish_3", "gold_fish") && slots["garbage"] == "")
        else assertTrue(slots["garbage"] in listOf("banka", "boot", "cola") && slots["fish"] == "")
        // take(4) compares only the first four ACTION entries; ACTION 3 must not be among them.
        assertEquals(listOf("ACTION 0", "ACTION 1", "ACTION 2", "ACTION 4"), scene.commandTrace.filter { it.startsWith("ACTION") }.take(4))
    }

    @Test
    fun playsTheGuitarOnTheBenchAndWakesWhenGrandmaComes() {
        // The third argument is 1 here, and with it the test expects clips starting with
        // guitar/guitar.
        val guitar = GrandpaBench(controller, grandpa, 1, Mood(view), 1)
        grandpa.runScript(guitar)
        village.runUntil { guitar.currentState == 2002 && guitar.currentCmd in 14..15 }
        assertTrue(guitar.clip().startsWith("guitar/guitar"))
        view.dispatch(EventBus.Event("rain"))
        village.runUntil { "ACTION 13" in guitar.commandTrace }
        assertEquals("guitar/guitar_finish", guitar.clip())
        village.runUntil { guitar.currentState == 500 }

        // Grandma is put at x 1000 first, far from grandpa, so the sleep clip can be reached
        // before she comes near.
        val grandma = village.life.getGrandma().also { it.worldX = 1000f }
        val sleeper = GrandpaBench(controller, grandpa, 0, Mood(view), 1)
        grandpa.runScript(sleeper)
        village.runUntil { sleeper.clip() == "bench/bench_sleep" }
        // Putting grandma 50 units left of grandpa must switch the clip to bench_sleep_finish.
        grandma.worldX = grandpa.worldX - 50f
        village.runUntil { sleeper.clip() == "bench/bench_sleep_finish" }
    }

    @Test
    fun stopsReadingOnTheBenchInTheRain() {
        val scene = GrandpaBench(controller, grandpa, 3, Mood(view), 1)
        grandpa.runScript(scene)
        village.runUntil { scene.currentState == 2002 && scene.currentCmd == 18 }
        view.dispatch(EventBus.Event("rain"))
        // No reading, leafing through or reaction is left before he closes the book.
        assertFalse(scene.hasStep { it.first == 2003 || it.first == 2002 && it.second in 18..22 })
        // After the rain, the next command expected in the trace is ACTION 17.
        village.runUntil { "ACTION 17" in scene.commandTrace }
    }

    @Test
    fun chopsWoodUntilTheRainThenCollectsTheFirewood() {
        // This Mood is built with a level of 0.5.
        val scene = GrandpaWoodcutter(controller, grandpa, Mood(view, 0.5f), 1)
        grandpa.runScript(scene)
        village.runUntil { scene.currentState in 2003..2005 }
        assertTrue(scene.clip().startsWith("woodcutter/choop_wood"))
        val before = scene.commandTrace.size
        view.dispatch(EventBus.Event("rain"))
        village.runUntil { "COLLECT 0" in scene.commandTrace }
        // Skips every entry recorded before the rain plus one more. Only the commands issued after
        // that point must avoid chopping, failing and idle.
        val after = scene.commandTrace.drop(before + 1)
        assertTrue(after.none { it.startsWith("CHOP") || it.startsWith("FAIL") || it.startsWith("IDLE ") })
        assertEquals("woodcutter/choop_wood_collect", scene.clip())
        village.runUntil { scene.currentState == 500 }
        // At the end of the scene, the scene's attachments must include "firewood".
        assertTrue("firewood" in scene.attachments)
    }
}
