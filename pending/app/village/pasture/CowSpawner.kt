package app.village.pasture

import app.actor.LandscapeSpineActor
import core.Clock
import rs.lib.mp.gl.actor.Actor2dScript
import script.Script
import script.WaitAction
import village.VillageLandscape
import kotlin.random.Random

/**
 * Runs an endless cycle: wait, spawn one cow, and when its script finishes, wait again.
 */
class CowSpawner(spineActor: LandscapeSpineActor) : Actor2dScript(spineActor) {
    private val actor = spineActor
    private val landscape = spineActor.landscapeView

    private val life = (landscape.regionTracker as VillageLandscape).life
    private val layer = life.layer

    /**
     * Seeded with the clock at first use.
     */
    private val random: Random by lazy { Random(Clock.timeMillis()) }

    val runningScript get() = subScript

    fun spawnCow() {
        // Start type 0, 1 or 2, chosen with equal chance.
        spawnCowAt(random.nextInt(3))
    }

    fun spawnCowAt(p: Int) {
        actor.load { _ ->
            layer.addChild(actor)
            // The next wait is scheduled only when this cow's script finishes.
            start(PastureCow(actor, p), rescheduleListener)
        }
    }

    private fun scheduleNext() {
        // Waits 25 to 35 s, measured on the cloud loader's timer.
        val a = WaitAction(random.nextLong(25000L, 35000L))
        a.setTarget(landscape.cloudLoader.timer)
        this.start(a, timerListener)
    }

    private val timerListener = object : Script.FinishCallback {
        override fun onFinish(s: Script) {
            onTimerElapsed()
        }
    }

    private fun onTimerElapsed() {
        spawnCow()
    }

    private val rescheduleListener = object : Script.FinishCallback {
        override fun onFinish(s: Script) {
            scheduleNext()
        }
    }

    override fun onStart() {
        scheduleNext()
        super.onStart()
    }

}
