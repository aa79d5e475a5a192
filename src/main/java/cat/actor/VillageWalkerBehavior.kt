/*
 * Keeps a village cat cycling between waiting and walking. doStart begins a delay; when it ends,
 * the actor is loaded, added to the stage and given an EventReactiveWalker with a random variant,
 * and when that walker finishes the next delay begins. The public enter methods skip the wait by
 * loading the actor and running a chosen behaviour, which rejoins the same cycle through
 * idleListener. Both transitions check isCancelled and isRunning, so cancelling stops the loop at
 * the next step.
 */
package cat.actor

import core.AppEnvironment
import kotlin.random.Random
import rs.lib.mp.gl.actor.Actor2dScript
import script.DelayScript
import script.Script
import app.actor.LandscapeSpineActor
import scene.landscape.VillageLifePart

class VillageWalkerBehavior(
    override val actor: LandscapeSpineActor,
) : Actor2dScript(actor) {
    private val landscapeView = actor.landscapeView
    /**
     * Construction fails with IllegalStateException if the landscape view has no VillageLifePart.
     */
    private val villageLandscape = checkNotNull(VillageLifePart.find(landscapeView))
    private val stage = villageLandscape.getContainer()
    /**
     * Created on first use and seeded with the current time, so each run draws different delays
     * and variants.
     */
    private val random by lazy {
        createRandom()
    }
    private val wanderListener = object : Script.FinishListener {
        override fun onFinish(s: Script) {
            onWanderComplete()
        }
    }
    private val idleListener = object : Script.FinishListener {
        override fun onFinish(s: Script) {
            onIdleComplete()
        }
    }

    private fun createRandom(): Random {
        val seed = AppEnvironment.currentTimeMs()
        return Random(seed)
    }

    fun enterRandom() {
        // Draws 0 or 1, the only variants for which EventReactiveWalker moves the actor to a
        // screen edge.
        enterAt(random.nextInt(2))
    }

    fun enterAt(i: Int) {
        actor.load {
            enterAtIndex(i)
        }
    }

    fun enterStandingNow() {
        actor.load {
            enterStanding()
        }
    }

    fun enterRunningNow() {
        actor.load {
            enterRunning()
        }
    }

    override fun doStart() {
        startIdleWait()
        super.doStart()
    }

    private fun startIdleWait() {
        if (isCancelled || !isRunning) return
        // Waits at least 25,000 ms and less than 35,000 ms, since the upper bound is excluded.
        val t = random.nextLong(25_000L, 35_000L)
        val timer = DelayScript(t)
        timer.setTicker(landscapeView.context.ticker)
        runSubScript(timer, wanderListener)
    }

    private fun startWander() {
        if (isCancelled || !isRunning) return
        actor.load {
            enterAtRandomPose()
        }
    }

    private fun enterAtRandomPose() {
        stage.addChild(actor)
        // Draws 0 to 4, so three of five random walks keep the actor's current position instead of
        // entering from an edge.
        val atIndex = random.nextInt(5)
        runSubScript(EventReactiveWalker(actor, atIndex), idleListener)
    }

    private fun enterAtIndex(i: Int) {
        stage.addChild(actor)
        runSubScript(EventReactiveWalker(actor, i), idleListener)
    }

    private fun enterStanding() {
        stage.addChild(actor)
        runSubScript(StandingBehavior(actor), idleListener)
    }

    private fun enterRunning() {
        stage.addChild(actor)
        runSubScript(RunningBehavior(actor), idleListener)
    }

    private fun onIdleComplete() {
        startIdleWait()
    }

    private fun onWanderComplete() {
        startWander()
    }
}
