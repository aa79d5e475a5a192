package rs.lib.mp.task

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import time.Timer

/**
 * Starts child task and finishes when the child finishes or on timeout, whatever is earlier.
 * @param timeout - delay before finishing on timeout
 * @param childTask - child task to start and wait for.
 */
class TimeoutChildTask(timeout: Long, private val childTask: Task) : Task() {
    private val timer = Timer(timeout, 1)

    /**
     * `true` when the task finished on timeout.
     */
    var timedOut = false

    /**
     * If `true` and child task is not running, finishes at once without starting it.
     */
    var skipChild = false

    /**
     * If `true`, child task error does not fail this task, it finishes successfully.
     * A child still running on timeout is then cancelled.
     */
    var cancelChildOnTimeout = false

    /**
     * Dispatched when the timeout expires.
     */
    val onTimeoutSignal = Signal<Any?>()

    override fun doFinish(e: TaskEvent) {
        // stop timer
        timer.stop()
        timer.onTick.remove(timerListener)
        childTask.onErrorSignal.remove(childErrorListener)
        childTask.onFinishSignal.remove(childFinishListener)
        childTask.onProgressSignal.remove(progressListener)
        // A cancel of this task passes on to the child, and so does a timeout when
        // cancelChildOnTimeout is set; the child's own finish leaves it alone.
        if ((isCancelled || timedOut && cancelChildOnTimeout) && !childTask.isFinished) childTask.cancel()
    }

    override fun doStart() {
        // With skipChild set, a child that is not running is never started and this task succeeds
        // at once.
        if (skipChild && !childTask.isRunning) {
            done()
            return
        }
        childTask.onErrorSignal.add(childErrorListener)
        childTask.onFinishSignal.add(childFinishListener)
        childTask.onProgressSignal.add(progressListener)
        if (!childTask.isRunning) {
            childTask.start()
        }
        // The timer starts after the child, so a child that finishes inside start() still stops it
        // through doFinish.
        timer.start()
    }

    private val timerListener: EventListener<Any?> =object : EventListener<Any?> {
        fun handleTimer(value: Timer) {
            // A timeout wipes any error held so far, so the task always ends successfully with
            // timedOut set.
            error = null
            errorEvent = null
            timedOut = true
            onTimeoutSignal.dispatch(null)
            done()
        }

        override fun onEvent(value: Any?) {
            handleTimer(value as Timer)
        }
    }

    init {
        timer.onTick.add(timerListener)
    }

    private val progressListener: EventListener<Any?> =object : EventListener<Any?> {
        fun handleChildProgress(value: Event) {
            progress(childTask.units, childTask.totalUnits)
        }

        override fun onEvent(value: Any?) {
            handleChildProgress(value as Event)
        }
    }

    private val childErrorListener: EventListener<Any?> =object : EventListener<Any?> {
        fun handleChildError(value: TaskEvent) {
            retranslateOnError(value)
        }

        override fun onEvent(value: Any?) {
            handleChildError(value as TaskEvent)
        }
    }

    private val childFinishListener: EventListener<Any?> =object : EventListener<Any?> {
        fun handleChildFinish(value: TaskEvent) {
            // A cancelled child leaves this task running until the timeout, which then finishes
            // it.
            if (childTask.isCancelled) return
            val error = childTask.error
            if (error != null) {
                // Despite its name, this flag makes a child error end this task as a success.
                if (cancelChildOnTimeout) {
                    done()
                    return
                }
                errorFinish(error)
                return
            }
            done()
        }

        override fun onEvent(value: Any?) {
            handleChildFinish(value as TaskEvent)
        }
    }
}
