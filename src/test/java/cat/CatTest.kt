/*
 * Drives the cat's behaviours in a VillageKit scene. VillageWalkerBehavior starts with a
 * DelayScript, brings the cat into the container under an EventReactiveWalker, and goes back to a
 * DelayScript once that walker finishes. RunningBehavior walks a fixed route and ends with a yawn.
 * StandingBehavior goes to the tree. EventReactiveWalker answers beware_road and tree_shake
 * events. Assertions read commandTrace, positions and the current sub script after the scene has
 * been advanced.
 */
package cat

import cat.actor.EventReactiveWalker
import cat.actor.RunningBehavior
import cat.actor.StandingBehavior
import cat.actor.VillageWalkerBehavior
import events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scene.landscape.VillageKit
import script.DelayScript

@RunWith(RobolectricTestRunner::class)
class CatTest {
    private val village = VillageKit()

    @Test
    fun catComesOutNowAndThenWalksAboutAndLeaves() {
        val cat = village.actor("cat")
        // The cat is taken off the container, so it only comes back when the behaviour adds it.
        village.life.getContainer().removeChild(cat)
        val behavior = VillageWalkerBehavior(cat)
        cat.runScript(behavior)
        assertTrue(behavior.subScript is DelayScript)
        village.run(24_000)
        // After 24000 the cat still has no parent, so it has not come out yet.
        assertTrue(cat.parent == null)
        village.runUntil { behavior.subScript is EventReactiveWalker }
        assertEquals(village.life.getContainer(), cat.parent)
        // The cat comes out wearing the orange skin.
        assertEquals("orange", cat.spine.skeleton.skin)
        val walker = behavior.subScript as EventReactiveWalker
        village.runUntil(600_000) { walker.isFinished }
        // It left by an exit of the yard, and waits to come out again.
        assertTrue(walker.commandTrace.last() == "FINISH 0")
        assertTrue(behavior.subScript is DelayScript)
    }

    @Test
    fun runningCatGoesItsRouteAndYawnsAndStandingCatClimbsTheTree() {
        val cat = village.actor("cat")
        val running = RunningBehavior(cat)
        cat.runScript(running)
        assertEquals(-560f, cat.worldX)
        assertEquals(452f, cat.worldZ)
        village.runUntil(200_000) { running.isFinished }
        // distinct keeps first occurrences in order, so repeated walks to the same target count
        // once; the route is these ten in order.
        assertEquals(listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2).map { "WALK $it" }, running.commandTrace.filter { it.startsWith("WALK") }.distinct())
        assertEquals("YAWN 0", running.commandTrace.last())
        assertEquals("idle/yawns_in_profile", running.trackAnimations[0])

        cat.spine.stateData.addEvent("walk/0-to-0_tree", 360, "end")
        val standing = StandingBehavior(cat)
        cat.runScript(standing)
        assertEquals(1, standing.direction)
        village.runUntil { standing.isFinished }
        // From spot 5 it went 0.9 of the way across and all the way in to the tree.
        assertEquals(-260f - 295f * 0.9f, cat.worldX, 3f)
        assertEquals(470f, cat.worldZ, 2f)
    }

    @Test
    fun catKeepsOffTheRoadAndOnlyClimbsAShakenTreeNoMore() {
        val cat = village.actor("cat", -200f, 352f)
        val walker = EventReactiveWalker(cat, 2)
        cat.runScript(walker)
        // Clears the queued commands, queues command 4 for 10000 and sets state 3 before the road
        // event arrives.
        walker.removeCmd()
        walker.addCommand(4, 10_000)
        walker.setState(3)
        village.landscape.getView().dispatch(EventBus.Event("beware_road"))
        // 12 from the road: it runs on to the crossing 20 from it, and stops there.
        assertTrue(walker.hasAllCmdIds(listOf(12, 13, 11, 1001)))
        village.runUntil { walker.commandTrace.contains("STOP_RUN 0") }
        assertTrue(walker.commandTrace.containsAll(listOf("OFFSET_Z 20", "WALK_OFFSET 18")))
        assertTrue(cat.worldX > -110f)
        // The cat ends past x -110 and within 5 of z 400.
        assertEquals(400f, cat.worldZ, 5f)

        walker.removeCmd()
        // Queues three (1012, 1) steps, then command 4. After the sticky tree_shake event, a
        // (1012, 1) step is still queued.
        repeat(3) { walker.addCommand(1012, 1) }
        walker.addCommand(4, 10_000)
        village.landscape.getView().dispatch(EventBus.Event("tree_shake", sticky = true))
        assertTrue(walker.hasStep { it == Pair(1012, 1) })
        // A shaken tree is not climbed again by the next program.
        repeat(20) {
            walker.removeCmd()
            walker.setState(3)
            assertTrue(!walker.hasStep { it.first == 1012 })
        }
    }
}
