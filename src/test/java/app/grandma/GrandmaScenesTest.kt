/*
 * Drives grandma's scenes in a VillageKit. It checks the GrandmaActor driver choosing among the
 * bench, coffee, milking and wander scenes by their ActorRegistry conditions, and each scene's
 * states, position, clips and props. The registry is a shared singleton, so its conditions are
 * copied when the class is built and written back after each test. Landscape events are collected
 * into events as "name value" strings, and states records a scene's passage through its (state,
 * command) pairs.
 */
package app.grandma

import app.village.pasture.CowSpawner
import app.village.pasture.PastureCow
import events.EventBus
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scene.landscape.ActorRegistry
import scene.landscape.ScriptCondition
import scene.landscape.VillageKit
import scene.landscape.WalkerActor
import script.DelayScript

@RunWith(RobolectricTestRunner::class)
class GrandmaScenesTest {
    private val village = VillageKit()
    private val grandma = village.life.getGrandma()
    private val driver = GrandmaActor(grandma)
    private val events = ArrayList<String>()
    private val ids = listOf("grandma_bench", "grandma_coffee", "grandma_milk_cow", "grandma_wander")
    /**
     * copy() keeps a snapshot, because the tests change these same condition objects in place.
     */
    private val saved = ids.map { ActorRegistry.INSTANCE.actors.getValue(it).copy() }

    init {
        // Her skeleton with the props of her scenes.
        ZipOutputStream(File(village.landscape.dirPath, "grandma.zip").outputStream()).use { out ->
            listOf("grandma.atlas", "grandma.png", "grandma.skel", "cup.skel", "bucket.skel").forEach { out.putNextEntry(ZipEntry(it)); out.write(ByteArray(32)) }
        }
        listOf("interaction_request", "cow_init_milk", "cow_finish_milk").forEach { name ->
            village.landscape.getView().addListener(name) { events.add(it.name + " " + it.value) }
        }
    }

    @After
    fun restoreRegistry() = ids.zip(saved).forEach { (id, c) -> ActorRegistry.INSTANCE.actors.getValue(id).apply { seasons = c.seasons; hour = c.hour; ignorePrecip = c.ignorePrecip } }

    private fun condition(id: String): ScriptCondition = ActorRegistry.INSTANCE.actors.getValue(id)

    private fun rain() = village.landscape.getView().dispatch(EventBus.Event("rain"))

    /** Runs until [done], and gives the states (state, argument) the scene went through. */
    private fun WalkerActor.states(maxMs: Long = 120_000, done: () -> Boolean): List<String> {
        val seen = ArrayList<String>()
        // A pair is added only when it differs from the last one, so a state held over many steps
        // shows once.
        village.runUntil(maxMs, 50) { "${getStateName(currentState)} $currentCmd".let { if (seen.lastOrNull() != it) seen.add(it) }; done() }
        // TURN entries are dropped, so turning on the spot never shows in the expected lists.
        return seen.filter { !it.startsWith("TURN") }
    }

    @Test
    fun driverWaitsThenPlaysAScenePassingTheRegistryAndWaitsAgain() {
        // Only the wander may run in summer.
        ids.dropLast(1).forEach { condition(it).seasons = listOf("winter") }
        grandma.runScript(driver)
        // Right after it starts, the driver waits in a DelayScript before it picks a scene.
        assertTrue(driver.getState() is DelayScript)
        village.runUntil(40_000) { driver.getState() is WanderState }
        val wander = driver.getState() as WanderState
        village.runUntil(120_000) { wander.isFinished }
        // After the wander ends, the driver goes back to waiting rather than finishing.
        assertTrue(driver.getState() is DelayScript)
    }

    @Test
    fun driverOnlyWaitsWhenEveryScenesConditionFails() {
        // Each block makes every scene fail in a different way: an hour range no day reaches, rain
        // with precipitation no longer ignored, or night.
        val blocks = listOf<() -> Unit>(
            { ids.forEach { condition(it).hour = 30..31 } },
            { ids.forEach { condition(it).ignorePrecip = false }; village.context.getLocation().weather.current.weather.sky.precipitation.mode = "rain" },
            { village.context.weather.isDay = false },
        )
        grandma.runScript(driver)
        for (block in blocks) {
            block()
            village.run(35_000)
            assertTrue(driver.getState() is DelayScript)
            // Only registry fields are put back between blocks, so the rain set by the second
            // block is still in force for the third.
            restoreRegistry()
        }
    }

    @Test
    fun benchSitsAsksGrandpaAndGoesHomeInTheRain() {
        val bench = GrandmaBench(driver, grandma, 0)
        grandma.runScript(bench)
        // She leaves home, walks with offset 34 and settles into command 2 of ACTION, idling on
        // the bench after asking grandpa to interact.
        assertEquals(listOf("HOME_OUT 1", "WALK_OFFSET 34", "ACTION 0", "ACTION 2"), bench.states { bench.currentCmd == 2 })
        assertEquals(-585f, grandma.worldX, 1f)
        assertEquals(-10f, grandma.worldY, 1f)
        assertEquals("bench/idle", bench.trackAnimations[0])
        assertEquals("interaction_request 0", events.last())
        rain()
        // Rain makes her stand up through ACTION 1 and walk home.
        assertEquals(listOf("ACTION 2", "ACTION 1", "WALK 2", "HOME_IN 0", "FINISH 0"), bench.states { bench.isFinished })
        // Her next visit is dry: she sits down and idles again.
        grandma.runScript(bench)
        // Running the same scene object again starts it over from leaving home.
        assertEquals(listOf("HOME_OUT 1", "WALK_OFFSET 34", "ACTION 0", "ACTION 2"), bench.states { bench.currentState == 2000 && bench.currentCmd == 2 })
    }

    @Test
    fun coffeeIsDrunkWithTheCupAndEndsInTheRain() {
        val coffee = GrandmaCoffee(driver, grandma, 1)
        grandma.runScript(coffee)
        assertEquals(-585f, grandma.worldX, 1f)
        assertEquals("coffee/start", coffee.trackAnimations[0])
        // The cup is attached for the start and end clips but not during the idle.
        assertTrue("cup" in coffee.attachments)
        village.runUntil { coffee.trackAnimations[0] == "coffee/idle" }
        assertTrue("cup" !in coffee.attachments)
        rain()
        village.runUntil { coffee.trackAnimations[0] == "coffee/end" }
        assertTrue("cup" in coffee.attachments)
        village.runUntil { coffee.isFinished }
        assertEquals("FINISH 0", coffee.commandTrace.last())
    }

    @Test
    fun milkingWaitsForTheCowFillsTheBucketAndSendsItOff() {
        val cow = village.actor("cow")
        village.life.cowActor = cow
        val spawner = CowSpawner(cow)
        cow.runScript(spawner)
        // Either start clip may be picked, so both get the "on" event.
        listOf("milk/start", "milk/start2").forEach { grandma.spine.stateData.addEvent(it, 20, "on") }
        val milk = MilkCowState(driver, grandma, 0)
        grandma.runScript(milk)
        village.runUntil { events.isNotEmpty() }
        // No cow out yet: one is sent, and she milks at the pose by the shed.
        assertTrue(spawner.subScript is PastureCow)
        assertEquals(25, milk.getPose())
        assertEquals("cow_init_milk 0", events.last())
        val milking = { milk.currentState == 2000 && milk.currentCmd >= 2 }
        // ACTION 1 is folded into ACTION 0 because either start may run; the first four states
        // show her waiting for the cow before she milks.
        assertEquals(listOf("HOME_OUT 0", "WALK_OFFSET 25", "WAIT_COW 0", "ACTION 0"), milk.states(done = milking).take(4).map { it.replace("ACTION 1", "ACTION 0") })
        // The cow has reached state 19 of its pasture script while she milks.
        assertEquals(19, (spawner.subScript as PastureCow).currentState)
        // The bucket was put down by the cow on the "on" event of the start.
        assertTrue("bucket" in milk.attachments)
        // ACTION 5 is folded into ACTION 4 in the same way; the first entry is dropped because it
        // is the milking state still held from before.
        assertEquals(listOf("ACTION 4", "WALK 2", "HOME_IN 0", "FINISH 0"), milk.states { milk.isFinished }.drop(1).map { it.replace("ACTION 5", "ACTION 4") })
        assertTrue(milk.elapsedTime > 10f && "cow_finish_milk 0" in events)
    }

    @Test
    fun wanderWalksToRandomSpotsForAMinuteAndGoesHome() {
        val wander = WanderState(driver, grandma)
        grandma.runScript(wander)
        val states = wander.states(180_000) { wander.isFinished }
        // She wanders for over a minute, opening with WALK 8 after leaving home.
        assertTrue(wander.elapsedTime > 60f)
        assertEquals(listOf("HOME_OUT 1", "WALK 8"), states.take(2))
        assertEquals(listOf("WALK 2", "HOME_IN 0", "FINISH 0"), states.takeLast(3))
    }
}
