package rs.lib.mp.thread

import core.AppEnvironment

/**
 * Coalesces calls of [invalidate] into one later call of the callback on the thread of the
 * controller; [validate] runs a pending call at once, [cancel] drops it.
 */
class ValidateAction @JvmOverloads constructor(
    private val callback: () -> Unit,
    val name: String,
    private val threadController: ThreadController = AppEnvironment.threadController,
) {
    var isValid = true
        private set

    fun invalidate() {
        // One queued validate serves all invalidations until it runs.
        if (!isValid) return
        isValid = false
        // If validate or cancel runs first, the queued call finds isValid set and does nothing.
        threadController.runLater { validate() }
    }

    fun validate() {
        if (isValid) return
        // Set before the callback, so an invalidate made inside the callback queues a new round.
        isValid = true
        callback()
    }

    fun cancel() {
        isValid = true
    }

    override fun toString() = "ValidateAction($name)"
}
