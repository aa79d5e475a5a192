package b6

import rs.lib.mp.task.CompositeTask

/**
 * Access to something that is ready once a task finishes: callbacks wait for the task, or run at
 * once when it has finished.
 */
class AsyncAccess(private val task: CompositeTask) {
    /** Runs the callback when the task has finished, starting the task if nobody has. */
    fun whenReady(callback: () -> Unit) {
        // Runs the callback synchronously on the caller's thread.
        if (task.isFinished) {
            callback()
            return
        }
        // Added before the start, so a task that finishes inside start still calls back.
        task.onFinishSignal.addOnce { callback() }
        if (!task.isStarted) task.start()
    }
}
