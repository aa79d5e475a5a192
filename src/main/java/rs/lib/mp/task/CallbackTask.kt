package rs.lib.mp.task

/**
 * Task that just makes callback and finishes.
 * @param callback
 */
class CallbackTask(private val callback: () -> Unit): Task() {
    /**
     * The callback runs synchronously in start; if it throws, done() is not reached.
     */
    protected override fun doStart() {
        callback()
        done()
    }
}
