/*
 * Drives a WalkerActor subclass inside a VillageKit scene and checks its command queue from the
 * outside. The first test queues route, offset, wait and finish commands, then checks the trace,
 * the final position and when the walker finishes. The second test checks an empty queue: it falls
 * to buildScript, then to a set callback, and it finishes outright once the setting flag is on.
 * The Walker subclass only records each buildScript call in built, so a non-empty built shows that
 * the script fell back to it.
 */
package scene.landscape

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WalkerTest {
    private val village = VillageKit()

    /**
     * The actor starts at x -260, z 420 in the kit's scene.
     */
    private class Walker(kit: VillageKit) : WalkerActor("walker", kit.actor("walker", -260f, 420f)) {
        val built = ArrayList<Int>()

        override fun buildScript() {
            built.add(1)
        }
    }

    @Test
    fun walkerGoesByRouteAndOffsetWaitsAndFinishes() {
        val walker = Walker(village)
        walker.setRoute(village.life.routeFactory().createRoute(village.life.fieldNodes().reversed()))
        walker.addCommand(15, 23)
        walker.addCommand(12, 30)
        walker.addCommand(13, -20)
        walker.addCommand(11, 1)
        walker.pushCommand(9)
        walker.addCommand(4, 1500)
        walker.addCommand(5)
        walker.actor.runScript(walker)
        // The move mode is already set once runScript has started the queue, before any frame has
        // run.
        assertEquals("run", walker.moveModeName)
        // Along the route 5, 0, 23 from spot 5, then to spot 1 moved by the offset.
        village.runUntil { walker.currentState == 4 }
        // Each trace entry is a command name and its argument. The last one, WAIT 1500, is the
        // command still running when the state reaches 4.
        assertEquals(listOf("RUN_MODE 0", "ROUTE_OFFSET 23", "WALK 0", "WALK_OFFSET 23", "OFFSET_X 30", "OFFSET_Z -20", "WALK_OFFSET 1", "WAIT 1500"), walker.commandTrace)
        assertEquals(250f, walker.actor.worldX)
        assertEquals(410f, walker.actor.worldZ)
        // The 1500 ms wait has not run out after 1000 ms but has after 1600 ms, so the walker only
        // finishes in the second step.
        village.run(1000)
        assertFalse(walker.isFinished)
        village.run(600)
        assertTrue(walker.isFinished)
        // built stays empty because the queue never ran dry before the walker finished.
        assertTrue(walker.built.isEmpty())
    }

    @Test
    fun emptyQueueAsksTheCallbackOnceThenTheScript() {
        val walker = Walker(village)
        // With nothing queued, starting the script calls buildScript once.
        walker.actor.runScript(walker)
        assertEquals(listOf(1), walker.built)
        val thinking: (WalkerActor) -> Unit = { it.addCommand(4, 100) }
        walker.setCallback(thinking)
        // With a callback set, state 3 has the callback queue a 100 ms wait, and hasCmdOfFunc
        // finds that wait as coming from this callback.
        walker.setState(3)
        assertTrue(walker.hasCmdOfFunc(thinking))
        // After 200 ms the 100 ms wait is over, and no command from the callback is left.
        village.run(200)
        assertFalse(walker.hasCmdOfFunc(thinking))
        assertEquals(0, walker.tryAddAction(23))
        // With the setting flag on, state 3 finishes the walker instead of going to the callback.
        walker.setSettingFlag(true)
        walker.setState(3)
        assertTrue(walker.isFinished)
    }
}
