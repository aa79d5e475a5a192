package app.spine

import app.actor.LandscapeSpineActor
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
import scene.landscape.WalkerActor

@RunWith(RobolectricTestRunner::class)
class SpinePairTest {
    private val village = VillageKit()

    /** Plays pose n of a state from 2000 on, until it has played. */
    private fun WalkerActor.pose(state: Int, arg: Int) {
        currentState = state
        currentCmd = arg
        playAnimation(0, "pose/$arg", false)
    }

    private inner class Grandma(actor: LandscapeSpineActor) : GrandmaBench(actor, 0) {
        override fun setState(state: Int, arg: Int) = if (state < 2000) super.setState(state, arg) else pose(state, arg)
        override fun update2(dt: Long) = super.update2(dt).also { if (currentState >= 2000) stopAndSetState(0, 0f) }
    }

    @Test
    fun grandparentsPoseInStepAndATapEndsIt() {
        val grandpa = village.life.getGrandpa()
        val grandma = village.life.getGrandma()
        village.life.spineActor = village.actor("pig")
        val a = GrandpaBench(SceneController(grandpa), grandpa, 0, Mood(village.landscape.getView()), 1).also { grandpa.runScript(it) }
        val b = Grandma(grandma).also { grandma.runScript(it) }
        // Grandma's first pose is three times longer: grandpa waits for her.
        grandma.spine.stateData.addEvent("pose/3", 89, "end")
        DualPoseFirst(a, b, SpinePair.StartMode.BOTH)
        village.run(1500)
        assertEquals(21, a.currentState)
        assertEquals(2000, b.currentState)
        village.run(2000)
        assertEquals(2002 to 24, a.currentState to a.currentCmd)
        assertEquals(2000 to 4, b.currentState to b.currentCmd)
        assertEquals(listOf(b), a.approachList)

        grandma.handleTouch(TouchEvent("up", false))
        assertTrue(a.approachList.isEmpty() && b.approachList.isEmpty())
        assertTrue(!a.hasStep { true } && !b.hasStep { true })
        // Grandpa goes on with an idle of his own on the bench.
        assertEquals(2002, a.currentState)
    }
}
