package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import android.os.Message
import core.RsRunnable

/**
 * Runs work on one looper thread. [post] runs at once when called on that thread, otherwise it
 * queues the work, which then runs in order; [runLater] always queues.
 */
class ThreadController(val looper: Looper, val name: String) {
    private val handler = Handler(looper)
    @Volatile
    private var disposed = false
    private val deferrer by lazy { MessageQueue(this) }

    fun isCurrentThread(): Boolean = Looper.myLooper() === looper

    fun checkThread() {
        check(isCurrentThread()) { "Wrong thread, expected $name, current=${Thread.currentThread().name}" }
    }

    fun post(runnable: RsRunnable) {
        if (isCurrentThread()) runnable.run() else runLater(runnable)
    }

    fun runLater(runnable: RsRunnable) {
        if (disposed) return
        handler.sendMessage(Message.obtain(handler) { runnable.run() }.apply { what = QUEUED })
    }

    /** True while queued work waits to run. */
    fun isBusy(): Boolean = handler.hasMessages(QUEUED)

    /** Drops the work queued through this controller. */
    fun cancelAll() {
        handler.removeCallbacksAndMessages(null)
    }

    /** A controller on the same thread whose [cancelAll] drops only its own work. */
    fun child(): ThreadController = ThreadController(looper, name)

    /** The queue of work deferred to the next rounds of this thread's loop. */
    fun deferrer(): MessageQueue = deferrer

    fun isDisposed(): Boolean = disposed

    fun dispose() {
        disposed = true
        cancelAll()
        if (looper !== Looper.getMainLooper()) looper.quitSafely()
    }

    override fun toString(): String = "ThreadController($name)"

    private companion object {
        const val QUEUED = 1
    }
}
