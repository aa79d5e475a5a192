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
    /**
     * Mirrors the QUEUED messages in order, so pollMessages can run them ahead of the handler.
     */
    private val queue = ArrayDeque<Queued>()
    @Volatile
    private var disposed = false
    /**
     * One MessageQueue per controller, so a reset drops what every user of deferrer() has
     * deferred.
     */
    private val deferrer by lazy { MessageQueue(this) }

    fun isCurrentThread(): Boolean = Looper.myLooper() === looper

    fun checkThread() {
        check(isCurrentThread()) { "Wrong thread, expected $name, current=${Thread.currentThread().name}" }
    }

    fun post(runnable: RsRunnable) {
        // On its own thread the work runs inline, ahead of work already queued.
        if (isCurrentThread()) runnable.run() else runLater(runnable)
    }

    fun runLater(runnable: RsRunnable) {
        // After dispose, work is dropped without notice.
        if (disposed) return
        val item = Queued(runnable)
        // The item is queued before its message is sent. The message's obj is the item, so
        // hasMessages and removeMessages find exactly this message.
        synchronized(queue) { queue.addLast(item) }
        handler.sendMessage(Message.obtain(handler) { runQueued(item) }.apply { what = QUEUED; obj = item })
    }

    /** Runs [runnable] on this thread after [delayMs] milliseconds. */
    fun runLater(runnable: RsRunnable, delayMs: Long) {
        // Checked again when the work fires, since dispose may come in between.
        if (!disposed) handler.postDelayed({ if (!disposed) runnable.run() }, delayMs)
    }

    /** Runs the queued work now, in order, on this controller's thread. */
    fun pollMessages() {
        checkThread()
        while (true) {
            val item = synchronized(queue) { queue.removeFirstOrNull() } ?: return
            // Only items whose message is still pending run here. Removing the message keeps the
            // handler from running the item a second time.
            if (!handler.hasMessages(QUEUED, item)) continue
            handler.removeMessages(QUEUED, item)
            item.runnable.run()
        }
    }

    private fun runQueued(item: Queued) {
        // The handler got to the item first, so pollMessages must no longer find it.
        synchronized(queue) { queue.remove(item) }
        item.runnable.run()
    }

    /** True while queued work waits to run. */
    fun isBusy(): Boolean = handler.hasMessages(QUEUED)

    /** Drops the work queued through this controller. */
    fun cancelAll() {
        // This clears both the queued and the delayed work of this handler. Other controllers on
        // the same looper, like those from child(), keep theirs.
        handler.removeCallbacksAndMessages(null)
        synchronized(queue) { queue.clear() }
    }

    /** A controller on the same thread whose [cancelAll] drops only its own work. */
    fun child(): ThreadController = ThreadController(looper, name)

    /** The queue of work deferred to the next rounds of this thread's loop. */
    fun deferrer(): MessageQueue = deferrer

    fun isDisposed(): Boolean = disposed

    fun dispose() {
        // Set before clearing, so runLater from other threads stops adding work.
        disposed = true
        cancelAll()
        // The main looper can't be quit. Other loopers are quit safely, so messages that are
        // already due still run.
        if (looper !== Looper.getMainLooper()) looper.quitSafely()
    }

    override fun toString(): String = "ThreadController($name)"

    private class Queued(val runnable: RsRunnable)

    private companion object {
        const val QUEUED = 1
    }
}
