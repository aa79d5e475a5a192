/*
 * Runs the village dog through EntranceScript in a VillageKit scene. The first test starts at
 * entrance 0 and checks the start position, run mode and first animation. It then runs frames
 * until the script leaves states 2000 to 2002, and checks where the dog stands and which way it
 * faces. The second test swaps in a recording sound player and starts at entrance 2. It then fires
 * a music event and checks the howls, barks and the return by waypoint 21. Last, it checks that
 * the appearance of the grandpa idle scene makes the script take step (1018, 1).
 */
package village

import app.grandpa.GrandpaIdleScript
import app.grandpa.SceneController
import events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scene.landscape.VillageKit
import sound.SoundPlayer
import village.entrance.EntranceScript

@RunWith(RobolectricTestRunner::class)
class DogTest {
    private val village = VillageKit()
    private val dog = village.dogController.actor

    @Test
    fun dogRunsInByTheGateTurnsOntoItsSpotAndWalksAbout() {
        val entrance = EntranceScript(dog, 0)
        dog.runScript(entrance)
        // The script places the dog at x -620 as soon as it starts, before any frame has run.
        assertEquals(-620f, dog.worldX)
        assertEquals("run", entrance.moveModeName)
        assertEquals("entrance_script/start_run", entrance.trackAnimations[0].let { dog.spine.state.getCurrent(0)!!.animationName })
        // With step = 16 the scene advances 16 ms at a time until the script has left states 2000
        // through 2002.
        village.runUntil(step = 16) { entrance.currentState !in 2000..2002 }
        assertEquals(listOf("STATE_2000 0", "STATE_2001 0", "STATE_2002 0"), entrance.commandTrace.take(3))
        // It came to the start point by the end of its run, and then onto waypoint 0.
        assertEquals(60f, dog.worldX, 4f)
        assertEquals(420f, dog.worldZ, 2f)
        assertEquals(2, entrance.direction)
        // Then it walks about the yard and leaves by an exit.
        assertTrue(entrance.hasStep { it.first == 1 } && entrance.hasStep { it == Pair(5, 0) })
    }

    @Test
    fun musicMakesTheDogHowlAndGrandpaIdleMakesItLieDown() {
        val player = SoundPlayer()
        // The weather's player is replaced by one whose played list holds the name of each sound,
        // so the howls can be counted.
        village.context.weather.soundPlayer = player
        val barks = ArrayList<EventBus.Event>()
        village.landscape.getView().addListener("dog_bark") { barks.add(it) }
        val entrance = EntranceScript(dog, 2)
        dog.runScript(entrance)
        village.run(3000)
        // The music event sends the script straight to state 1030 with its reaction commands
        // already queued.
        village.landscape.getView().dispatch(EventBus.Event("music_play"))
        assertEquals(1030, entrance.currentState)
        assertTrue(entrance.hasAllCmdIds(listOf(1031, 1034, 1037, 1035, 1009, 1017, 4)))
        // Up to 120 s of scene time is allowed for three barks, and each bark comes with one howl
        // sound.
        village.runUntil(120_000) { barks.size == 3 }
        assertTrue(player.played.count { it.startsWith("village_dog_howl") } == 3)
        // The argument of the COME_BACK entry, 9, is read from the trace text after its space.
        assertEquals(9, entrance.commandTrace.first { it.startsWith("COME_BACK") }.substringAfter(' ').toInt())
        // A scripted reaction is followed by leaving and coming back by waypoint 21.
        village.runUntil(60_000) { "RUN_FROM_OFFSCREEN 21" in entrance.commandTrace }

        val grandpa = village.life.getGrandpa()
        val controller = SceneController(grandpa)
        grandpa.runScript(controller)
        val idle = GrandpaIdleScript(grandpa)
        controller.runScene(idle)
        // The test waits until the dog is walking, so the appear event reaches it in the middle of
        // a walk.
        village.runUntil { entrance.commandTrace.last().startsWith("WALK ") }
        // Dispatching appear with the idle script as its payload is what makes the dog take step
        // (1018, 1).
        village.landscape.getView().dispatch(EventBus.Event("appear", idle))
        assertTrue(entrance.hasStep { it == Pair(1018, 1) })
    }
}
