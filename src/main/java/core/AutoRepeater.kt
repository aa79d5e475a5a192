package core

import time.Timer

/**
 * Calls the callback again after a pause each time [start] is called, on the thread that made it;
 * the pause doubles with each start, from 2 s up to a minute, until [stop] resets it. After
 * [cancel] nothing more is called. While [isActive] is false, [start] schedules nothing.
 */
class AutoRepeater(private val callback: () -> Unit) {
    private var delayMs = FIRST_DELAY_MS
    private var isCancelled = false
    private val timer = Timer(FIRST_DELAY_MS, 1).apply { onTick.add { callback() } }

    /** Turning it off drops the pending call and starts the pauses over. */
    var isActive = true
        set(value) {
            field = value
            if (!value) stop()
        }

    /** Schedules one call, unless one is already pending. */
    fun start() {
        // A pending call is left as it is, and the pause does not grow.
        if (!isActive || isCancelled || timer.isRunning) return
        timer.reset()
        timer.delay = delayMs
        // The pause used by the next start: 2, 4, 8, 16 and 32 s, then 60 s from the sixth start
        // on.
        delayMs = (delayMs * 2).coerceAtMost(MAX_DELAY_MS)
        timer.start()
    }

    /** Drops the pending call and starts the pauses over. */
    fun stop() {
        timer.stop()
        delayMs = FIRST_DELAY_MS
    }

    fun cancel() {
        stop()
        // Nothing resets this, so no later start schedules anything.
        isCancelled = true
    }

    companion object {
        const val FIRST_DELAY_MS = 2000L
        const val MAX_DELAY_MS = 60000L
    }
}
