package time

import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.Signal

/**
 * Ticks [onTick] every [delay] ms on the thread that created it, [repeatCount] times, or for ever
 * when the count is 0.
 */
class Timer @JvmOverloads constructor(var delay: Long = 0, var repeatCount: Int = 0) {
    val onTick = Signal<Timer>()
    var isRunning = false
        private set
    var currentCount = 0
        private set
    /**
     * A thread without a looper falls back to the main looper.
     */
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val tick = Runnable {
        // The count and isRunning are updated before dispatch, so listeners see when the last tick
        // has ended the run.
        currentCount++
        if (repeatCount != 0 && currentCount >= repeatCount) isRunning = false else schedule()
        onTick.dispatch(this)
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        // The first tick comes after one delay, not at once.
        schedule()
    }

    fun stop() {
        isRunning = false
        // Removes a pending tick; the count is kept until reset.
        handler.removeCallbacks(tick)
    }

    fun reset() {
        stop()
        currentCount = 0
    }

    private fun schedule() {
        handler.postDelayed(tick, delay)
    }
}
