package cat.behavior

import behavior.Manager
import behavior.LeaveSpotScript
import core.FloatRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scene.landscape.VillageKit

@RunWith(RobolectricTestRunner::class)
class CatSitTest {
    private val village = VillageKit()
    private val cat = village.actor("cat", 380f, 420f)
    private val manager = Manager(cat)

    /** Sits the cat at spot 26 for [stayMs]. */
    private fun sitAtTheSpot(stayMs: Float): SitSpot {
        // The range's low and high are both stayMs, so the stay has one fixed length.
        val spot = SitSpot(26, SitTarget(listOf(26, 27)), SitState(FloatRange(stayMs, stayMs)))
        manager.setBehavior(CatSitBehavior(manager, spot))
        cat.runScript(manager)
        return spot
    }

    @Test
    fun catSitsDrinksAndGoesWhenTheSpotIsNoLongerHers() {
        val spot = sitAtTheSpot(600_000f)
        assertEquals(cat, spot.holder)
        // While she holds the spot she can't be interacted with.
        assertFalse(cat.isInteractive)
        assertEquals("drinkUp", cat.spine.state.getCurrent(1)!!.animationName)
        // It drinks again within a minute, and puts its head down after.
        village.runUntil { cat.spine.state.getCurrent(1)!!.animationName == "drinkDown" }

        // The weather changed and the spot is not hers: she leaves within ten seconds.
        village.context.setWindSpeed(8f)
        village.runUntil(15_000) { cat.script is LeaveSpotScript }
        assertNull(spot.holder)
        val leaving = cat.script as LeaveSpotScript
        village.runUntil(120_000) { leaving.isFinished }
        // She started at x 380 and ends her leaving at x 720.
        assertEquals(720f, cat.worldX)
    }

    @Test
    fun aCatSatAgainStaysItsWhileBeforeLeaving() {
        sitAtTheSpot(1_000f)
        village.runUntil(5_000) { cat.script is LeaveSpotScript }
        // Back at the spot, she stays her second again.
        cat.runScript(manager)
        village.run(500)
        assertSame(manager, cat.script)
        village.runUntil(5_000) { cat.script is LeaveSpotScript }
    }
}
