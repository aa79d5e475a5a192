/*
 * Base class for a unit of work with a start-to-finish lifecycle that runs on the thread its
 * ThreadController checks. start() resets state and asks doNeed() whether any work is needed. It
 * then runs the subclass doStart(), dispatches onStartSignal, and finishes at once if no work was
 * needed. A run ends through done(), errorFinish() or cancel(). These all reach finish(), which
 * calls doFinish(), then the one-shot callbacks, then onFinishSignal. An error can be handed to
 * listeners as a TaskEvent whose dispatch callback finishes the task unless a listener marks the
 * event handled. dispose() is deferred while start() is running.
 */
package rs.lib.mp.task

import core.AppEnvironment
import core.DebugFlags
import core.Logger
import core.RsRunnable
import landscape.tasks.ErrorLog
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController

abstract class Task {
    var isLogEnabled: Boolean = false
    private val childList = ArrayList<Task>()
    var parent:Task? = null
    var name: String? = null
    var units:Int = 0
        protected set
    var totalUnits:Int = 0
        protected set
    var error:RsError? = null
        protected set
    var errorEvent:TaskEvent? = null
        protected set
    var startMs:Long = 0
        private set
    /**
     * Captured once per start() from doNeed(). When it is false, doStart() and doFinish() are
     * skipped and start() finishes the task itself.
     */
    protected var isNeed = true
    var isCancelled:Boolean = false
        protected set
    /**
     * Set when dispose() is called while start() is still on the stack; start() calls disposeNow()
     * as its last step.
     */
    private var isDisposePending = false
    protected var isDisposed = false
    var isFinished:Boolean = false
        protected set
    var isRunning: Boolean = false
        protected set
    protected abstract fun doStart()

    protected open fun doDispose() {}

    protected open fun doCancel() {}

    protected open fun doRetry(force:Boolean) {}

    /**
     * Consulted through getNeed() only while the task is not running. Returning false makes the
     * run a no-op that still finishes and notifies listeners.
     */
    protected open fun doNeed(): Boolean {
        return true
    }

    protected open fun doFinish(event: TaskEvent) {
    }

    protected open fun doAfterFinish() {
    }

    protected fun doProgress(units: Float, totalUnits: Float) {}

    @JvmField
    var onErrorSignal = Signal<TaskEvent>()
    @JvmField
    var onStartSignal = Signal<TaskEvent>()
    @JvmField
    var onProgressSignal = Signal<TaskEvent>()
    /**
     * True from just before doStart() until the start event has been dispatched. finish() uses it
     * to send the start event ahead of the finish event, and dispose() uses it to defer disposal.
     */
    private var isInsideStart = false
    @JvmField
    var onFinishCallback: FinishCallback? = null
    var onFinishCallbackFun: ((TaskEvent) -> Unit)? = null
    @JvmField
    var onFinishSignal = Signal<TaskEvent>()

    fun interface FinishCallback {
        fun onFinish(event: TaskEvent)
    }

    var userCanRetryAfterError = false
    var label: String? = null
        set(value) {
            field = value
            val event = TaskEvent(TaskEvent.labelChangeType)
            event.setTarget(this)
            onLabelChangeSignal.dispatch(event)
        }
    @JvmField
    var onLabelChangeSignal = Signal<TaskEvent>()
    /**
     * Created when the task is constructed, so it holds the stack trace of the code that created
     * the task.
     */
    var constructionStack: Exception = Exception()
    var progressable = true
    /**
     * Computed from hashCode() on first read and fixed afterwards.
     */
    val uin: Int by lazy { hashCode() }
    var isCancellable: Boolean = true
    var isRestartAllowed: Boolean = false

    var userCanCancel: Boolean = false

    /**
     * Attached to error and finish events. retry=true retries the task, but a retry with no
     * recorded error is only logged. retry=false finishes the task if it is not finished yet.
     */
    val errorRetryCallback = object: TaskEvent.RetryCallback {
        override fun onRetry(retry: Boolean, force: Boolean) {
            if (retry) {
                val myError = error
                if (myError == null) {
                    Logger.info("Task.retry() skipped, task=${this@Task}")
                    return
                }
                this@Task.retry(force)
            } else {
                if (!isFinished) finish()
            }
        }
    }
    /**
     * cancel() and start() check that the caller is on this controller's thread, and
     * errorFinishThreadSafe() posts work to it.
     */
    var threadController: ThreadController = AppEnvironment.threadControllerOrNull() ?: AppEnvironment.defaultThreadController()
        protected set

    /**
     * Adding the same task twice puts it in the list twice. The task is not removed from an
     * earlier parent's list.
     */
    fun addChild(task: Task) {
        childList.add(task)
        task.parent = this
    }

    /**
     * A task that is not running is only flagged, and a later start() clears the flag. A running
     * task gets doCancel() and then finish(). Throws whenever isCancellable is false, even if the
     * task was already cancelled.
     */
    fun cancel() {
        threadController.checkThread()
        if (!isCancellable) throw IllegalStateException("This task does not support cancel()")
        if (isCancelled) return
        isCancelled = true
        if (!isRunning) return
        doCancel()
        finish()
    }

    fun dispose() {
        // cancel() throws here for a running task whose isCancellable is false.
        if (isRunning) cancel()
        // must dispose only after start callback was completed
        if (isInsideStart) {
            isDisposePending = true
            return
        }
        disposeNow()
    }

    @Suppress("unused")
    val children: List<Task>
        get() = childList

    /**
     * A second disposal throws only when DebugFlags.checkDisposed is set; otherwise doDispose()
     * runs again. Children are dropped from the list but are not disposed here.
     */
    private fun disposeNow() {
        if (isDisposed && DebugFlags.checkDisposed) {
            throw RuntimeException("task is already disposed, this=$this")
        }
        isDisposed = true
        doDispose()
        childList.clear()
        parent = null
    }

    /**
     * Success path: clears any recorded error before finishing. On an already finished task it
     * only records diagnostics and returns.
     */
    open fun done() {
        if (isFinished) {
            with(ErrorLog) {
                putString("Task.name", name)
                putBoolean("isCancelled", isCancelled)
                putBoolean("isError", error != null)
                putString("task", toString())
                logException(IllegalStateException("Task.done() skipped because of isFinished==true"))
            }
            return
        }
        error = null
        finish()
    }

    /**
     * Without userCanRetryAfterError the task simply finishes with its error set. Otherwise the
     * error event carries errorRetryCallback and a DeferredFinish. That DeferredFinish finishes
     * the task after dispatch unless a listener marked the event handled. With no listeners the
     * task finishes first, and DeferredFinish then sees isRunning false and does nothing.
     */
    private fun handleError(t: RsError) {
        if (!userCanRetryAfterError) {
            finish()
            return
        }
        if (!onErrorSignal.hasListeners()) {
            // no onError listeners exist
            finish()
        }
        val event = TaskEvent(TaskEvent.errorType)
        event.dispatchCallback = DeferredFinish(event, this)
        event.setTarget(this)
        event.retryCallback = this.errorRetryCallback
        this.errorEvent = event
        onErrorSignal.dispatch(event)
    }

    open fun errorFinish(error: RsError) {
        log("errorFinish: $error")
        // Set before handling so finish listeners see it, which makes isSuccess() return false.
        this.error = error
        handleError(error)
    }

    /**
     * Use it when call considered asynchronous and can be executed from external thread or thread other then RSA
     */
    @Suppress("unused")
    fun errorFinishThreadSafe(error: RsError) {
        threadController.post {
            errorFinish(error)
        }
    }

    protected open fun log(message: String) {
        // super.toString() gives the object identity rather than the name, so tasks that share a
        // name stay distinguishable in the log.
        if (isLogEnabled) Logger.info("${super.toString()}::$message")
    }

    /**
     * Counts are stored and forwarded unchecked, so units may exceed totalUnits and totalUnits may
     * be 0.
     */
    open fun progress(units: Int, totalUnits: Int) {
        this.units = units
        this.totalUnits = totalUnits
        doProgress(units.toFloat(), totalUnits.toFloat())
        val event = TaskEvent(TaskEvent.progressType)
        event.setTarget(this)
        event.units = units
        event.totalUnits = totalUnits
        onProgressSignal.dispatch(event)
    }

    @Suppress("unused")
    val isStarted: Boolean
        get() = isRunning || isFinished

    fun isSuccess(): Boolean {
        return isFinished && error == null && !isCancelled
    }

    /**
     * A child that is not in the list is logged, but its parent is still cleared.
     */
    fun removeChild(child: Task?) {
        if (child == null) return
        if (!childList.remove(child)) {
            ErrorLog.logException(IllegalStateException("child not found, parent=$this, child=$child"))
        }
        child.parent = null
    }

    /**
     * Forwards a child's error event as this task's own error event. Raising the child event's
     * pendingCount stops its dispatch callback from running when the child dispatch ends.
     * PendingFinish runs once this task's error event completes, copies the handled flag to the
     * child event and decrements the count. At zero, the child's callback runs. Retry requests
     * reach the child event's retryCallback through ErrorRetryDelegate.
     */
    protected fun retranslateOnError(childEvent: TaskEvent) {
        childEvent.pendingCount++
        val errorEvent = TaskEvent(TaskEvent.errorType)
        error = childEvent.taskTarget.error
        this.errorEvent = errorEvent
        errorEvent.setTarget(this)
        errorEvent.retryCallback = ErrorRetryDelegate(childEvent)
        errorEvent.dispatchCallback = PendingFinish(errorEvent, childEvent)
        onErrorSignal.dispatch(errorEvent)
    }

    /**
     * Puts the task back into the running state without going through start(): startMs, isNeed and
     * isCancelled keep their values. The subclass resumes its work in doRetry().
     */
    fun retry(force:Boolean) {
        error = null
        errorEvent = null
        isRunning = true
        isFinished = false
        doRetry(force)
    }

    /**
     * Runs immediately on an already finished task; otherwise it runs on the next finish.
     */
    fun runWhenFinished(callback: (Task) -> Unit) {
        if (isFinished) {
            callback.invoke(this)
        } else {
            onFinishSignal.add {
                callback(this)
            }
        }
    }

    /**
     * Start task if not running, do nothing otherwise
     */
    fun startOrContinue() {
        // A finished task is not running, so it is started again and goes through the double-start
        // check.
        if (isRunning) return
        start()
    }

    fun start() {
        // A repeated start is logged, or thrown when DebugFlags.throwOnDoubleStart is set. If it
        // is not thrown, the task restarts.
        if (isStarted && !this.isRestartAllowed) {
            with(ErrorLog) {
                putString("Task.name", name)
                putBoolean("isCancelled", isCancelled)
                putBoolean("isError", error != null)
                putString("task", toString())
                val ex = IllegalStateException("Task has already been started")
                if (DebugFlags.throwOnDoubleStart) throw ex else logException(ex)
            }
        }
        threadController.checkThread()
        if (BENCH_ALL_TASKS_TIME) Logger.info("Task.start(), $this")
        startMs = AppEnvironment.currentTimeMs()
        error = null
        isCancelled = false
        if (isFinished) isFinished = false
        // isRunning is still false at this point, so getNeed() calls doNeed().
        isNeed = getNeed()
        isRunning = true
        isInsideStart = true
        if (isNeed) doStart()
        // If doStart() finished synchronously, finish() has already sent the start event and
        // cleared isRunning, so the event is not sent twice.
        if (isRunning) {
            val event = TaskEvent(TaskEvent.startType)
            event.setTarget(this)
            onStartSignal.dispatch(event)
        }
        isInsideStart = false
        // With no work needed, the task finishes right after the start event and skips doFinish().
        if (!this.isNeed) finish()
        if (isDisposePending) disposeNow()
    }

    fun getNeed(): Boolean {
        // While running it returns the value captured at start, so the answer stays the same for
        // the whole run.
        return if (isRunning) isNeed else doNeed()
    }

    override fun toString(): String {
        return name ?: super.toString()
    }

    /**
     * A second finish is logged and ignored. A task that is neither running nor cancelled is
     * marked finished but notifies nobody.
     */
    protected fun finish() {
        if (isFinished) {
            ErrorLog.logException(IllegalStateException("Task.finish(), already finished, name=$name"))
            return
        }
        if (isInsideStart) {
            val startEvent = TaskEvent(TaskEvent.startType)
            startEvent.setTarget(this)
            onStartSignal.dispatch(startEvent)
        }
        isFinished = true
        if (!isRunning && !isCancelled) {
            ErrorLog.logException(IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=$name"))
            return
        }
        isRunning = false
        val event = TaskEvent(TaskEvent.finishType)
        event.setTarget(this)
        event.retryCallback = errorRetryCallback
        // If doFinish() throws, the exception is logged and rethrown. isFinished is already true,
        // but callbacks, the signal and doAfterFinish() are not delivered.
        if (isNeed) {
            try {
                doFinish(event)
            } catch (t: Exception) {
                ErrorLog.logException(t)
                throw t
            }
        }
        if (BENCH_ALL_TASKS_TIME) {
            val time = AppEnvironment.currentTimeMs() - startMs
            Logger.info("Task.finish() $this, time=${time}")
        }
        // Each callback is cleared after one call; the onFinishSignal listeners stay registered.
        onFinishCallback?.onFinish(event)
        onFinishCallback = null
        onFinishCallbackFun?.invoke(event)
        onFinishCallbackFun = null
        onFinishSignal.dispatch(event)
        doAfterFinish()
    }

    @Suppress("unused")
    fun getStateAsString(): String {
        return "$name: started=${isStarted}, cancelled=$isCancelled, finished=$isFinished, running=$isRunning, error=$error"
    }

    fun hasName(): Boolean = this.name != null

    /**
     * Runs after error dispatch. It finishes the task unless a listener handled the event or the
     * task has already stopped running.
     */
    class DeferredFinish(private val event: TaskEvent, private val task: Task): RsRunnable {
        override fun run() {
            if (!event.isHandled && task.isRunning) task.finish()
        }
    }

    class PendingFinish(private val errorEvent: TaskEvent, private val childEvent: TaskEvent): RsRunnable {
        override fun run() {
            if (errorEvent.isHandled) childEvent.markHandled()
            childEvent.decrementPending()
        }
    }

    /**
     * Reads the child event's retryCallback when the retry happens and fails with an exception if
     * it is null.
     */
    class ErrorRetryDelegate(private val event: TaskEvent): TaskEvent.RetryCallback {
        override fun onRetry(retry:Boolean, force:Boolean) {
            checkNotNull(this.event.retryCallback).onRetry(retry, force)
        }
    }

    companion object {
        @JvmField
        var BENCH_ALL_TASKS_TIME = false
        const val SUCCESSIVE = "successive"
        const val PARALLEL = "parallel"
        fun isFinishedOrNull(task: Task?): Boolean {
            // A null task counts as finished.
            return task == null || task.isFinished
        }

        /**
         * Executes callback with boolean argument when task is finished.
         * Successful task leads to true, and otherwise to false.
         * @param task null or task to inspect
         * @param callback callback to execute
         */
        fun whenFinishedOrNull(task: Task?, callback: (Boolean) -> Unit) {
            if (task == null) {
                // A null task counts as success.
                callback(true)
                return
            }

            task.runWhenFinished { notifySuccess(callback, it) }
        }

        private fun notifySuccess(callback: (Boolean) -> Unit, task: Task) {
            callback(task.isSuccess())
        }
    }
}
