/*
 * Joins grandpa's and grandma's bench scripts with DualPoseFirst in BOTH mode and checks that they
 * keep in step. Grandpa holds his state while grandma's longer first pose plays. Once he has moved
 * on, grandma is listed in his approachList. A touch on grandma ends the pairing for both scripts
 * and leaves grandpa in his own bench state.
 */
package app.spine

import app.grandma.GrandmaActor
import app.grandma.GrandmaBench
import app.grandpa.GrandpaBench
import app.grandpa.SceneController
import mood.Mood
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.TouchEvent
import scene.landscape.VillageKit

@RunWith(RobolectricTestRunner::class)
class SpinePairTest {
    private val village = VillageKit()

    @Test
    fun grandparentsPoseInStepAndATapEndsIt() {
        val grandpa = village.life.getGrandpa()
        val grandma = village.life.getGrandma()
        village.life.spineActor = village.actor("pig")
        val a = GrandpaBench(SceneController(grandpa), grandpa, 0, Mood(village.landscape.getView()), 1).also { grandpa.runScript(it) }
        // On the bench from the start (flag 1).
        val b = GrandmaBench(GrandmaActor(grandma), grandma, 0, 1).also { grandma.runScript(it) }
        // Grandma's first pose is three times longer: grandpa waits for her.
        grandma.spine.stateData.addEvent("bench/wake_up_grandpa", 89, "end")
        DualPoseFirst(a, b, SpinePair.StartMode.BOTH)
        village.run(1500)
        // After 1500 grandpa is in state 21 while grandma is still in 2000.
        assertEquals(21, a.currentState)
        assertEquals(2000, b.currentState)
        village.run(2000)
        // After 2000 more, grandpa is at state 2002, command 24, and grandma stays at 2000,
        // command 4.
        assertEquals(2002 to 24, a.currentState to a.currentCmd)
        assertEquals(2000 to 4, b.currentState to b.currentCmd)
        assertEquals(listOf(b), a.approachList)

        // A touch up on grandma empties both approach lists and removes every step whose state is
        // 20 or 21 from both scripts.
        grandma.handleTouch(TouchEvent("up", false))
        assertTrue(a.approachList.isEmpty() && b.approachList.isEmpty())
        assertTrue(!a.hasStep { it.first in 20..21 } && !b.hasStep { it.first in 20..21 })
        // Grandpa goes on with an idle of his own on the bench.
        assertEquals(2002, a.currentState)
    }
}
