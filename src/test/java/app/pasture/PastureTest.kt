/*
 * Drives pasture scripts in a VillageKit scene. PastureHorse with 0 runs in from the left, grazes
 * and leaves after more than 120 of elapsed time. PastureHorse with 2 draws grandpa in a cart
 * while a SceneController runs on him. CowSpawner brings the cow back into the container, hands
 * over to PastureCow, which answers milking events, and falls back to a DelayScript when it
 * finishes. Positions, commandTrace strings and finished flags are read after run advances the
 * scene a set amount or runUntil meets its condition.
 */
package app.pasture

import app.grandma.GrandmaActor
import app.grandma.MilkCowState
import app.grandpa.SceneController
import app.village.pasture.CowSpawner
import app.village.pasture.PastureCow
import events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scene.landscape.VillageKit
import script.DelayScript

@RunWith(RobolectricTestRunner::class)
class PastureTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh village.
     */
    private val village = VillageKit()

    @Test
    fun horseRunsInToItsSpotGrazesAndLeavesAfterTwoMinutes() {
        val horse = village.actor("horse")
        val script = PastureHorse(horse, 0)
        horse.runScript(script)
        // 100 beyond the left edge, at the front of the ground, facing right.
        assertEquals(-600f, horse.worldX)
        assertEquals(450f, horse.worldZ)
        assertEquals(2, script.direction)
        // The trace begins with exactly these four commands in this order.
        village.runUntil { script.commandTrace.size >= 4 }
        assertEquals(listOf("RUN_MODE 0", "WALK 1", "STOP 0", "WALK_MODE 0"), script.commandTrace.take(4))
        // The 300000 limit leaves room for the stay of more than 120. At the end the trace holds
        // ROUTE 22 and FINISH 0, and the horse stands within 1 of x 720.
        village.runUntil(300_000) { script.isFinished }
        assertTrue(script.elapsedTime > 120f)
        assertTrue(script.commandTrace.containsAll(listOf("ROUTE 22", "FINISH 0")))
        assertEquals(720f, horse.worldX, 1f)
    }

    @Test
    fun horseDrawsGrandpaInTheCartAcrossTheYard() {
        village.zip("cart")
        val grandpa = village.life.getGrandpa()
        val controller = SceneController(grandpa)
        grandpa.runScript(controller)
        val horse = village.actor("horse")
        val script = PastureHorse(horse, 2)
        horse.runScript(script)
        village.runUntil { controller.isRiding }
        // Finds the cart among the horse parent's children by name. While grandpa rides, his
        // skeleton fills the cart's Grandpa slot and plays sleigh/idle.
        val cart = horse.parent!!.children.filterIsInstance<app.actor.LandscapeSpineActor>().first { it.name == "cart" }
        assertEquals(grandpa.spine, cart.spine.slotSkeletons["Grandpa"])
        assertEquals("sleigh/idle", grandpa.spine.state.getCurrent(0)!!.animationName)
        village.runUntil { script.isFinished }
        // With TURN commands left out, the trace is exactly these four. When the script ends,
        // grandpa no longer rides and the cart is disposed.
        assertEquals(listOf("WALK 5", "OFFSET_X 150", "WALK_OFFSET 22", "FINISH 0"), script.commandTrace.filter { !it.startsWith("TURN") })
        assertEquals(870f, horse.worldX, 1f)
        assertFalse(controller.isRiding)
        assertTrue(cart.isDisposed)
    }

    @Test
    fun cowComesOutNowAndThenAndIsMilked() {
        val cow = village.actor("cow")
        // The cow is taken off the container, so the spawner has to add it back when it comes out.
        village.life.getContainer().removeChild(cow)
        val spawner = CowSpawner(cow)
        cow.runScript(spawner)
        village.runUntil { spawner.subScript is PastureCow }
        assertEquals(village.life.getContainer(), cow.parent)
        val pasture = spawner.subScript as PastureCow
        // The pasture script runs for 5000 before milking starts.
        village.run(5_000)

        val grandma = village.life.getGrandma()
        // At her first pose, 42, the bucket stands 50 to the right.
        val milking = MilkCowState(GrandmaActor(grandma), grandma, 0)
        village.landscape.getView().dispatch(EventBus.Event("cow_init_milk", milking, 1))
        // Put at once by the bucket, facing right, it stays there until milked.
        assertEquals(130f, cow.worldX)
        assertEquals(570f, cow.worldZ)
        assertEquals(2, pasture.direction)
        village.run(10_000)
        // After 10000 the cow is in state 19 and still stands at x 130.
        assertEquals(19, pasture.currentState)
        assertEquals(130f, cow.worldX)

        village.landscape.getView().dispatch(EventBus.Event("cow_finish_milk", milking))
        // After cow_finish_milk, waits until the last command is WALK 31.
        village.runUntil { pasture.commandTrace.last() == "WALK 31" }
        // Past three minutes it leaves, and the spawner waits for the next cow.
        village.runUntil(400_000) { pasture.isFinished }
        // The cow leaves by route 32, and the spawner is back to a delay.
        assertTrue("ROUTE 32" in pasture.commandTrace)
        assertTrue(spawner.subScript is DelayScript)
    }
}
