/*
 * Drives the grandma spine actor through a repeating cycle of a random-length wait followed by a
 * randomly chosen activity script. doStart schedules a DelayScript. When the delay finishes,
 * pickStateListener calls pickState, which runs the first candidate that ActorRegistry allows once
 * the actor has loaded. When that activity finishes, waitDoneListener schedules the next wait. The
 * public start methods skip the random choice and run a given activity at a given start state,
 * then rejoin the same cycle. One sub-script at a time is tracked through subScript, which
 * getState and isCowActionActive read.
 */
package app.grandma

import scene.landscape.ActorRegistry
import core.AppEnvironment
import core.DebugFlags
import mood.Mood
import rs.lib.mp.gl.actor.Actor2dScript
import script.Script
import script.DelayScript
import app.actor.LandscapeSpineActor
import landscape.LandscapeView
import kotlin.random.Random
import kotlin.random.nextInt

class GrandmaActor(spineActor: LandscapeSpineActor) : Actor2dScript(spineActor) {
    private val actor2: LandscapeSpineActor = spineActor
    private val landscape: LandscapeView = spineActor.landscapeView
    /**
     * The generator is built on first use and seeded from AppEnvironment.randomSeed(), so all
     * candidates and delays for one actor come from one seeded sequence.
     */
    private val randomLazy = lazy { createRng() }
    private val random: Random
        get() = randomLazy.value
    private val weatherChecker = Mood(spineActor.landscapeView)
    private val pickStateListener = object : Script.FinishListener {
        override fun onFinish(s: Script) {
            pickState()
        }
    }
    private val waitDoneListener = object : Script.FinishListener {
        override fun onFinish(s: Script) {
            scheduleWait()
        }
    }

    /**
     * afterRun is invoked as soon as runState returns, inside the load callback, not when the
     * bench script ends; its end resumes the wait cycle.
     */
    fun startActionThen(startState: Int, afterRun: () -> Unit) {
        actor2.load {
            startStateThen(startState, afterRun)
        }
    }

    private fun startStateThen(startState: Int, afterRun: () -> Unit) {
        var state = GrandmaBench(this, actor2, 0, startState)
        runState(state, waitDoneListener)
        afterRun.invoke()
    }

    fun startTurn(startState: Int = 0) {
        actor2.load {
            startTurnState(startState)
        }
    }

    private fun startTurnState(startState: Int) {
        var state = GrandmaCoffee(this, actor2, startState)
        runState(state, waitDoneListener)
    }

    fun startMilking(startState: Int) {
        actor2.load {
            startMilkState(startState)
        }
    }

    private fun startMilkState(startState: Int) {
        var state = MilkCowState(this, actor2, startState)
        runState(state, waitDoneListener)
    }

    private fun startState(s: GrandmaBaseActor) {
        runState(s, waitDoneListener)
    }

    private fun scheduleWait() {
        if (disposed || !active) return
        // IntRange is inclusive, so release waits last 20000 to 30000 ticks and debug waits last
        // 10000 or 10001.
        val ticks = random.nextInt(delayRange)
        val state = DelayScript(ticks.toLong())
        state.setTicker(landscape.context.ticker)
        runState(state, pickStateListener)
    }

    fun pickState() {
        if (disposed || !active) return
        // At most 64 candidates are drawn. A rejected candidate that is already running is
        // cancelled, and if none passes, another wait is scheduled.
        var n = 64
        while (n-- > 0) {
            val state = createRandomState()
            if (isStateAllowed(state)) {
                actor2.load {
                    startState(state)
                }
                return
            }
            if (state.active) {
                state.cancel()
            }
        }
        scheduleWait()
    }

    /** Throws when ActorRegistry has no entry for the state's actorId. */
    private fun isStateAllowed(s: GrandmaBaseActor): Boolean {
        val scriptCondition = ActorRegistry.INSTANCE.actors[s.actorId] ?: throw IllegalStateException("Required value was null.")
        return scriptCondition.allows(landscape, weatherChecker)
    }

    private fun createRandomState(): GrandmaBaseActor {
        val x = random.nextInt(4)
        when (x) {
            0 -> return WanderState(this, actor2)
            1 -> return MilkCowState(this, actor2, 0)
            2 -> return GrandmaBench(this, actor2, 0)
            3 -> return GrandmaCoffee(this, actor2)
        }
        throw Exception("Unknown mood")
    }

    fun getState(): Script? {
        return state
    }

    fun isCowActionActive(): Boolean {
        val state = state ?: return false
        // Returns true only for a bench script in state 2000 or a coffee script in state 2002; any
        // other script, or none, gives false.
        if (state is GrandmaBench && listOf(2000).contains(state.currentState)) {
            return true
        }
        return state is GrandmaCoffee && listOf(2002).contains(state.currentState)
    }

    override fun doStart() {
        // The cycle opens with a delay rather than an activity.
        scheduleWait()
        super.doStart()
    }

    private fun createRng(): Random {
        return Random(AppEnvironment.randomSeed())
    }

    private val Script.active: Boolean
        get() = isRunning
    private val disposed: Boolean
        get() = isFinished
    private val state: Script?
        @JvmName("subScriptOf") get() = subScript

    private fun runState(s: Script, listener: Script.FinishListener) = runSubScript(s, listener)

    companion object {
        private val delayRange = if (DebugFlags.isDebug) IntRange(10000, 10001) else IntRange(20000, 30000)
    }
}
