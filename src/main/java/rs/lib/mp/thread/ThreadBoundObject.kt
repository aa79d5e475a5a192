package rs.lib.mp.thread

/**
 * An object used on one thread; [assertThread] fails elsewhere. Without a controller it is bound to
 * no thread and every thread may use it.
 */
open class ThreadBoundObject(val threadController: ThreadController?) {
    fun assertThread() {
        // Without a controller the check is skipped, so any thread passes.
        threadController?.checkThread()
    }

    override fun toString(): String = javaClass.simpleName + ", thread=" + threadController?.name
}
