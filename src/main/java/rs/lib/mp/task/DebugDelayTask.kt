/*
 * Finishes when a timer of millis milliseconds fires, and labels itself with the measured elapsed
 * time against millis.
 */
package rs.lib.mp.task

import core.AppEnvironment
import rs.lib.mp.event.EventListener
import time.Timer

class DebugDelayTask(val millis: Long) : Task() {
    /**
     * Set at start so that the tick handler can report the real elapsed time.
     */
    private var startTime = 0L
    private val timer = Timer(millis, 1)
    private val timerListener: EventListener<Any?> = object : EventListener<Any?> {
        fun handleTimer(value: Timer) {
            val time = AppEnvironment.currentTimeMs() - startTime
            label = "debug, time=" + time + "/" + millis
            done()
        }

        override fun onEvent(value: Any?) {
            handleTimer(value as Timer)
        }
    }

    init {
        timer.onTick.add(timerListener)
        progressable = true
    }

    /**
     * Stopping the timer and removing the listener keep a finished or cancelled task from calling
     * done on a later tick.
     */
    protected override fun doFinish(e: TaskEvent) {
        timer.stop()
        timer.onTick.remove(timerListener)
    }

    protected override fun doStart() {
        startTime = AppEnvironment.currentTimeMs()
        timer.start()
    }

    override fun toString(): String {
        return super.toString() + ", millis=" + millis
    }
}
