/*
 * Event that carries a Task as its target, progress counts, and the callbacks Task uses for its
 * error and finish flow. dispatchCallback runs when dispatch completes, but only if pendingCount
 * is zero. Otherwise it waits until decrementPending() brings the count to zero after dispatch.
 * isHandled lets listeners tell the dispatch callback that an error was dealt with.
 */
package rs.lib.mp.task

import core.RsRunnable
import landscape.tasks.ErrorLog
import rs.lib.mp.event.Event

open class TaskEvent(type: String) : Event(type) {
    private var target: Any? = null
    var units:Int = 0
    var totalUnits:Int = 0
    var pendingCount:Int = 0
    var dispatchCallback: RsRunnable? = null
    var retryCallback: RetryCallback? = null
    private var handled = false

    interface RetryCallback {
        fun onRetry(retry: Boolean, force: Boolean)
    }

    open val taskTarget: Task
        get() {
            return getTarget() as Task
        }

    override fun getTarget(): Any? {
        // Falls back to the base Event's target when none was set here.
        return target ?: super.getTarget()
    }

    override fun setTarget(target: Any?) {
        this.target = target
    }

    override fun doDispatchComplete() {
        val callback = dispatchCallback ?: return
        if (pendingCount == 0) callback.run()
    }

    fun decrementPending() {
        // Going below zero is logged, and the callback then does not run because the count is not
        // zero.
        if (--pendingCount < 0) ErrorLog.logException(IllegalStateException("this.pendingAsyncResponseCount=$pendingCount"))
        if (myIsDispatched && pendingCount == 0) {
            dispatchCallback?.run()
        }
    }

    fun markHandled() {
        handled = true
    }

    val isHandled: Boolean
        get() {
            return handled
        }

    companion object {
        private const val START = "start"
        private const val PROGRESS = "progress"
        private const val ERROR = "error"
        private const val FINISH = "finish"
        private const val LABEL_CHANGE = "labelChange"
        val errorType: String
            get() {
                return ERROR
            }
        val finishType: String
            get() {
                return FINISH
            }

        val labelChangeType: String
            get() {
                return LABEL_CHANGE
            }

        val progressType: String
            get() {
                return PROGRESS
            }

        val startType: String
            get() {
                return START
            }
    }
}
