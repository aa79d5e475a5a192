package tasks

import rs.lib.mp.event.Signal
import stage.GameContext

/**
 * A task of a scene that runs on the ticks of the context it is attached to. When it stops,
 * [changeSignal] tells so; [isDone] then says it was cancelled rather than run to its end. A task
 * can be started again after it stopped.
 */
abstract class Task {
    class Event(val task: Task) : rs.lib.mp.event.Event("change")

    val changeSignal = Signal<Event>()
    var isRunning = false
        private set
    var isDone = false
        private set

    /** A disabled task keeps its state but does not advance. */
    var isEnabled = true
    private var context: GameContext? = null
    /**
     * Stays on the ticker while running; a disabled task stays registered, but its doTick is
     * skipped.
     */
    private val tick: (Long) -> Unit = { if (isEnabled && isRunning) doTick(it) }

    fun attach(context: GameContext) {
        this.context = context
    }

    fun start() {
        // A second start while running does nothing.
        if (isRunning) return
        isRunning = true
        isDone = false
        checkNotNull(context) { "Task is not attached" }.ticker.onTick.add(tick)
        doStart()
    }

    fun cancel() {
        if (!isRunning) return
        // Set before stop so changeSignal listeners see it; a task that completes leaves it false.
        isDone = true
        stop()
    }

    /** Ends the run; called by the task when it reaches its end. */
    protected fun complete() {
        if (isRunning) stop()
    }

    private fun stop() {
        isRunning = false
        // Removed from the ticker before doStop and the listeners run.
        context?.ticker?.onTick?.remove(tick)
        doStop()
        changeSignal.dispatch(Event(this))
    }

    protected open fun doStart() {
    }

    protected open fun doStop() {
    }

    protected abstract fun doTick(deltaMs: Long)
}
