package app.pasture

import app.actor.LandscapeSpineActor
import app.grandpa.GrandpaIdleScript
import app.grandpa.SceneController
import core.AppEnvironment
import rs.lib.mp.gl.actor.Actor2dScript
import scene.landscape.VillageLifePart
import script.DelayScript
import kotlin.random.Random

/**
 * The horse's controller: now and then the horse comes to the village, to graze or to draw
 * grandpa across the yard in the cart, or the sleigh in winter, when he is free; then it is away
 * for a while again.
 */
class HorseSpawner(override val actor: LandscapeSpineActor) : Actor2dScript(actor) {
    private val random = Random(AppEnvironment.currentTimeMs())
    /**
     * Fails when the view has no village life part.
     */
    private val life: VillageLifePart
        get() = checkNotNull(VillageLifePart.find(actor.landscapeView))

    override fun doStart() {
        scheduleNext()
    }

    /** The horse comes in the way [startType] of [PastureHorse] now. */
    fun spawn(startType: Int) {
        actor.load {
            // Loading may end after the controller has stopped; the horse is then neither added
            // nor run.
            if (!isRunning) return@load
            life.getContainer().addChild(actor)
            runSubScript(PastureHorse(actor, startType)) { scheduleNext() }
        }
    }

    private fun scheduleNext() {
        if (!isRunning) return
        // The upper bound is exclusive: the horse is away from 40000 to 89999 ms.
        val delay = DelayScript(random.nextLong(MIN_AWAY_MS, MAX_AWAY_MS))
        delay.setTicker(actor.landscapeView.context.ticker)
        runSubScript(delay) { spawn(chooseStartType()) }
    }

    private fun chooseStartType(): Int {
        val scene = (life.getGrandpa().script as? SceneController)?.currentScene
        // The cart comes only while grandpa plays no scene or just idles, and then with odds of 1
        // in 4.
        if ((scene == null || scene is GrandpaIdleScript) && random.nextInt(CART_ODDS) == 0) {
            val winter = life.landscape.getContext().weather.day.getSeasonId() == "winter"
            // Gives 2 or 3, or 4 or 5 in winter, each with even chance.
            return (if (winter) 4 else 2) + random.nextInt(2)
        }
        // Otherwise one of the grazing types 0, 1, 6 or 7.
        return GRAZING_TYPES.random(random)
    }

    companion object {
        private const val MIN_AWAY_MS = 40_000L
        private const val MAX_AWAY_MS = 90_000L
        private const val CART_ODDS = 4
        private val GRAZING_TYPES = listOf(0, 1, 6, 7)
    }
}
