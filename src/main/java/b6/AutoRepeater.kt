package b6

import time.Timer

/**
 * Calls back after a failure, waiting longer after each retry: 5 s, 15 s, 1 min, then every 5 min.
 * Nothing is scheduled while it is not active; [stop] drops the pending retry and starts the waits
 * over.
 */
class AutoRepeater(private val callback: () -> Unit) {
    var name: String? = null
    var isActive = false
        set(value) {
            field = value
            // Turning it off drops the pending retry but keeps the retry count.
            if (!value) timer.stop()
        }
    private var retryCount = 0
    private val timer = Timer(0, 1).apply { onTick.add { callback() } }

    fun scheduleRetry() {
        if (!isActive) return
        // Reset first, so a pending retry is replaced rather than doubled.
        timer.reset()
        // Capped at the last entry, so the fourth and later retries all wait 5 min.
        timer.delay = DELAYS_MS[retryCount.coerceAtMost(DELAYS_MS.size - 1)]
        retryCount++
        timer.start()
    }

    fun stop() {
        timer.stop()
        retryCount = 0
    }

    private companion object {
        val DELAYS_MS = longArrayOf(5000, 15000, 60000, 300000)
    }
}
