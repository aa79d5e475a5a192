/*
 * Runs an endless cycle on one spine actor: a delay of 25 to 35 s, then a PastureCow walk, then
 * another delay. doStart begins with the delay. The delay's finish listener spawns a cow with a
 * random start type, and the cow's finish listener schedules the next delay, so the two take turns
 * as the sub-script.
 */
package app.village.pasture

import app.actor.LandscapeSpineActor
import core.AppEnvironment
import rs.lib.mp.gl.actor.Actor2dScript
import script.Script
import script.DelayScript
import scene.landscape.VillageLifePart
import kotlin.random.Random

class CowSpawner(spineActor: LandscapeSpineActor) : Actor2dScript(spineActor) {
    override val actor = spineActor
    private val landscape = spineActor.landscapeView

    /**
     * checkNotNull throws at construction if the landscape has no VillageLifePart.
     */
    private val life = checkNotNull(VillageLifePart.find(landscape))
    private val layer = life.getContainer()

    /**
     * Seeded from the current time on first use.
     */
    private val random: Random by lazy { Random(AppEnvironment.currentTimeMs()) }

    val runningScript get() = subScript

    fun spawnCow() {
        // nextInt(3) gives 0, 1 or 2, the start types that PastureCow.doStart accepts.
        spawnCowAt(random.nextInt(3))
    }

    /** Sends a cow of start type [startType] out now, in place of the wait or the cow under way. */
    fun spawnCowAt(startType: Int) {
        actor.load { _ ->
            layer.addChild(actor)
            runSubScript(PastureCow(actor, startType), rescheduleListener)
        }
    }

    private fun scheduleNext() {
        // Waits 25 to 35 s, measured on the landscape's ticker.
        val delay = DelayScript(random.nextLong(25000L, 35000L))
        delay.setTicker(landscape.context.ticker)
        this.runSubScript(delay, timerListener)
    }

    private val timerListener = object : Script.FinishListener {
        override fun onFinish(s: Script) {
            onTimerElapsed()
        }
    }

    private fun onTimerElapsed() {
        spawnCow()
    }

    private val rescheduleListener = object : Script.FinishListener {
        override fun onFinish(s: Script) {
            scheduleNext()
        }
    }

    override fun doStart() {
        scheduleNext()
        super.doStart()
    }

}
