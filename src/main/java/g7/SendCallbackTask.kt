package g7

import net.HttpTaskFactory
import rs.lib.mp.task.CompositeTask

/**
 * Sends a sign-in callback to the comments server with an HTTP GET; only the answer's status counts.
 */
class SendCallbackTask(val url: String) : CompositeTask() {
    /**
     * The composite finishes when its single GET task does.
     */
    override fun doInit() {
        add(HttpTaskFactory.createGetTextTask(url))
    }
}
