package animal

import app.actor.LandscapeSpineActor
import core.AppEnvironment
import rs.lib.mp.gl.actor.Actor2dScript
import scene.landscape.VillageLifePart
import script.DelayScript
import script.Script
import village.entrance.EntranceScript
import kotlin.random.Random

/**
 * The dog's controller: now and then the dog comes into the yard by one of its five entrances,
 * walks about and leaves, and then it is away for a while again.
 */
class ScriptDogController(override val actor: LandscapeSpineActor) : Actor2dScript(actor) {
    /**
     * Seeded with the clock, so each run of the app draws other waits and entrances.
     */
    private val random = Random(AppEnvironment.currentTimeMs())

    /** What the dog does now: its entrance and walk, or the wait for the next one. */
    fun getCurrentScript(): Script? = subScript

    /** The dog comes in by the entrance [variant] now, in place of what it does. */
    fun requestAction(variant: Int) {
        // enter runs from the actor's load callback rather than here.
        actor.load { enter(variant) }
    }

    override fun doStart() {
        waitNext()
    }

    private fun waitNext() {
        // A wait that ends after the controller has stopped starts no entrance.
        if (!isRunning) return
        // The upper bound of nextLong is exclusive: the dog is away from 20000 to 39999 ms.
        val delay = DelayScript(random.nextLong(MIN_AWAY_MS, MAX_AWAY_MS))
        delay.setTicker(actor.landscapeView.context.ticker)
        // nextInt(5) gives 0..4, one of the five entrances.
        runSubScript(delay) { requestAction(random.nextInt(ENTRANCE_COUNT)) }
    }

    private fun enter(variant: Int) {
        if (!isRunning) return
        // Fails when the view has no village life part to hold the dog.
        val life = checkNotNull(VillageLifePart.find(actor.landscapeView))
        life.getContainer().addChild(actor)
        actor.isVisible = true
        // When the entrance ends the next wait starts, so the dog keeps coming back until the
        // controller stops.
        runSubScript(EntranceScript(actor, variant)) { waitNext() }
    }

    companion object {
        private const val MIN_AWAY_MS = 20_000L
        private const val MAX_AWAY_MS = 40_000L
        private const val ENTRANCE_COUNT = 5
    }
}
