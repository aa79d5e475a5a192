package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import core.RsRunnable
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs work on one looper thread. [post] runs at once when called on that thread, otherwise it
 * queues the work, which then runs in order; [runLater] always queues.
 */
class ThreadController(val looper: Looper, val name: String) {
    private val handler = Handler(looper)
    private val pending = AtomicInteger()
    @Volatile
    private var disposed = false

    fun isCurrentThread(): Boolean = Looper.myLooper() === looper

    fun checkThread() {
        check(isCurrentThread()) { "Wrong thread, expected $name, current=${Thread.currentThread().name}" }
    }

    fun post(runnable: RsRunnable) {
        if (isCurrentThread()) runnable.run() else runLater(runnable)
    }

    fun runLater(runnable: RsRunnable) {
        if (disposed) return
        pending.incrementAndGet()
        handler.post {
            pending.decrementAndGet()
            runnable.run()
        }
    }

    /** True while queued work waits to run. */
    fun isBusy(): Boolean = pending.get() > 0

    /** Drops the work queued through this controller. */
    fun cancelAll() {
        handler.removeCallbacksAndMessages(null)
        pending.set(0)
    }

    /** A controller on the same thread whose [cancelAll] drops only its own work. */
    fun child(): ThreadController = ThreadController(looper, name)

    fun isDisposed(): Boolean = disposed

    fun dispose() {
        disposed = true
        cancelAll()
        if (looper !== Looper.getMainLooper()) looper.quitSafely()
    }

    override fun toString(): String = "ThreadController($name)"
}
