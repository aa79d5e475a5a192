/*
 * Runs a set of child tasks, either side by side or one after another, and finishes when none is
 * left. Every addition is posted to the composite's own thread controller. A child running on
 * another thread is wrapped in a ThreadSwitchTask first. Parallel and already running children go
 * straight into the pool. Successive ones wait in the queue until the pool is empty, and then
 * startNextQueued moves the next one in; once pool and queue are both empty it calls done(). While
 * a child is in the pool, its start, progress, label, error and finish signals are handled by
 * re-posting the work to this composite's thread, and per-child options live in taskDataMap under
 * the child's uin.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event

open class CompositeTask : Task() {
    /**
     * Per-child options keyed by task.uin, written by addWithParams and read by onChildError and
     * processChildFinish. An entry is dropped when its child finishes or is removed, so a missing
     * entry means the child was never added or is already gone.
     */
    private var taskDataMap = HashMap<Int, HashMap<String, String>>()

    /**
     * When true, adding a task starts this composite (first clearing isFinished after an earlier
     * finish). The composite does not start its children, a child's error or cancellation does not
     * finish it, and finished children are also removed from children.
     */
    var isWatcher = false
    /**
     * Children currently subscribed to and counted as active; the composite can only move on to
     * the queue or call done() while this is empty.
     */
    private var pool: MutableList<Task> = mutableListOf()
    /**
     * Successive children waiting in FIFO order; startNextQueued takes from index 0.
     */
    private var queue: MutableList<Task> = mutableListOf()
    /**
     * Snapshot of the pool taken in doStart; processStartQueue consumes one entry per message.
     */
    private var startQueue: MutableList<Task>? = null
    private var finishedTaskCount = 0
    /**
     * Dispatched by startChild only for children that are running after start() returns.
     */
    private val onNewTaskSignal = rs.lib.mp.event.Signal<NewTask>()
    /**
     * Children whose units are summed by updateProgress; filled by onChildStart and by doStart for
     * children already running, cleared in doAfterFinish.
     */
    private val trackedTasks = ArrayList<Task>()
    /**
     * True only while doInit runs, so addToPool subscribes children without starting them; doStart
     * then starts them through startQueue.
     */
    private var isInitializing = false
    /**
     * Each handler is held in a field so the same instance is passed to add and to remove, letting
     * unsubscribeChild detach exactly what subscribeChild attached.
     */
    private val processStartQueue: () -> Unit = { processStartQueue(this) }
    private val onChildStart: (Event?) -> Unit = { e -> onChildStart(this, e) }
    private val onChildProgress: (Event?) -> Unit = { e -> onChildProgress(this, e) }
    private val onChildLabelChange: (Event?) -> Unit = { e -> onChildLabelChange(this, e) }
    private val onChildError: (Event?) -> Unit = { e -> onChildError(this, e) }
    private val onChildFinish: (Event?) -> Unit = { e -> onChildFinish(this, e) }
    private var isDebugChildTracking = false

    fun add(task: Task) {
        add(task, false)
    }

    fun addOrNot(task: Task?) {
        if (task != null) {
            add(task)
        }
    }

    fun add(task: Task, isSkipError: Boolean = false) {
        add(task, isSkipError, "parallel")
    }

    fun addOrNot(task: Task?, isSkipError: Boolean = false) {
        addOrNot(task, isSkipError, "parallel")
    }

    /**
     * The skip-error flag is stored as the mere presence of KEY_SKIP_ERROR. A null mode becomes
     * successive, and DEBUG_ALL_SUCCESSIVE forces successive; for example add(t, true, null)
     * stores {skipError=skipError, mode=successive}.
     */
    fun add(task: Task, isSkipError: Boolean, mode: String?) {
        val data = HashMap<String, String>()
        if (isSkipError) data.put(KEY_SKIP_ERROR, KEY_SKIP_ERROR)
        data.put(KEY_MODE, if (DEBUG_ALL_SUCCESSIVE) "successive" else mode ?: "successive")
        add(task, data)
    }

    fun addOrNot(task: Task?, isSkipError: Boolean, mode: String?) {
        if (task != null) {
            add(task, isSkipError, mode)
        }
    }

    /**
     * The params map is used as given, so DEBUG_ALL_SUCCESSIVE is not applied on this path; the
     * addition itself runs on the composite's thread controller.
     */
    fun add(task: Task, params: HashMap<String, String>) {
        threadController.post { threadSwitchAdd(this, task, params) }
    }

    /**
     * If the child belongs to a different thread controller, the wrapper is added instead of the
     * child. In watcher mode the wrapper is started here with propagateErrors off, because a
     * watcher never starts its children.
     */
    private fun threadSwitchAdd(m: CompositeTask, task: Task, params: HashMap<String, String>) {
        if (m.isDisposed) return
        val taskController = task.threadController
        if (taskController.isCurrentThread()) {
            m.addWithParams(task, params)
        } else {
            val threadSwitchTask = ThreadSwitchTask(task, "CompositeTask.threadSwitch for ${task.name}")
            if (m.isWatcher) {
                threadSwitchTask.propagateErrors = false
                threadSwitchTask.start()
            }
            m.addWithParams(threadSwitchTask, params)
        }
    }

    /**
     * Finished tasks are dropped silently, and an unknown mode is logged and thrown. A running
     * task goes to the pool whatever its mode. A successive task enters the pool only if the pool
     * is empty: with A in the pool, adding successive B puts B in the queue.
     */
    private fun addWithParams(task: Task?, data: HashMap<String, String>) {
        if (task == null) {
            landscape.tasks.ErrorLog.report(IllegalStateException("CompositeTask.add(), task missing, task"))
            return
        }
        if (task.isFinished) return
        val mode = data.get(KEY_MODE)
        if (mode != "successive" && mode != "parallel") {
            landscape.tasks.ErrorLog.putString(KEY_MODE, mode)
            throw IllegalArgumentException("CompositeTask.add(), unexpected mode")
        }
        // store data
        taskDataMap.put(task.uin, data)
        addChild(task)
        if (task.isRunning || "parallel" == mode) {
            if (pool.indexOf(task) != -1) {
                landscape.tasks.ErrorLog.putString("", task.toString())
                landscape.tasks.ErrorLog.putString("this", this.toString())
                val exception = IllegalStateException("CompositeTask.add(), task is added to the pool for the second time")
                landscape.tasks.ErrorLog.report(exception)
            }
            addToPool(task)
        } else if (mode == "successive") {
            if (pool.isEmpty()) {
                addToPool(task)
            } else {
                queue.add(task)
            }
        }
        updateProgress()
        updateLabel()
        // A finished watcher is reset and restarted so that the newly added task is supervised
        // again.
        if (isWatcher && !isRunning) {
            if (isFinished) {
                isFinished = false
            }
            start()
        }
        // Has an effect only when the pool is empty at this point.
        startNextQueued()
    }

    /**
     * Must run on the composite's thread. The child is started here only when the composite is
     * running, is not a watcher, is not initializing, and the child is not already running;
     * otherwise doStart or the child's owner starts it.
     */
    private fun addToPool(task: Task) {
        threadController.checkThread()
        if (isDebugChildTracking) {
            core.Logger.info("addToPool(), task=$task, this=$this")
        }
        if (task.isFinished) {
            landscape.tasks.ErrorLog.report(IllegalStateException("task is finished: $task, skipped"))
            return
        }
        pool.add(task)
        subscribeChild(task)
        if (isRunning) {
            if (!isWatcher && !task.isRunning) {
                if (!isInitializing) {
                    startChild(task)
                }
            }
        }
        updateProgress()
    }


    /**
     * A start from a child not in the pool is still tracked for progress, but it is logged.
     */
    private fun onChildStart(m: CompositeTask, e: Event?){
        val task = (e as TaskEvent).taskTarget
        m.trackedTasks.add(task)
        if (m.pool.indexOf(task) == -1) {
            landscape.tasks.ErrorLog.report(IllegalStateException("Task started, but it does not belong to myPool"))
        }
    }

    private fun onChildProgress(m: CompositeTask, e: Event?) {
        // Outside debug builds, progress events arriving while the controller is busy are dropped
        // rather than queued. That loses no data, because each later update recomputes from all
        // tracked tasks.
        if (!core.DebugFlags.isDebug && m.threadController.isBusy()) return
        m.threadController.post { updateProgressOnThread(m) }
    }

    private fun updateProgressOnThread(m: CompositeTask) {
        if (m.isDisposed) {
            landscape.tasks.ErrorLog.report(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
            return
        }
        m.updateProgress()
    }

    private fun onChildLabelChange(m: CompositeTask, e: Event?) {
        m.threadController.post { updateLabelOnThread(m) }
    }

    private fun updateLabelOnThread(m: CompositeTask) {
        m.updateLabel()
    }

    /**
     * A skip-error child that has an error is ignored entirely. Otherwise pendingCount is raised
     * so the child's error event stays open until ErrorFinishRunnable decrements it on the child's
     * thread. A child with no data entry is still propagated after logging.
     */
    private fun onChildError(m: CompositeTask, e: Event?) {
        val event = e as TaskEvent
        val task = event.taskTarget
        val uin = task.uin
        val data = m.taskDataMap.get(uin)
        if (data == null){
            landscape.tasks.ErrorLog.report(IllegalStateException("CompositeTask.onChildError(), data is null, task=$task"))
        } else if (task.error != null && data.containsKey(KEY_SKIP_ERROR)) {
                return
        }
        event.pendingCount++
        m.threadController.post { dispatchChildError(m, task, event) }
    }

    /**
     * Copies the child's error onto the composite and dispatches a fresh error event whose
     * callbacks route the outcome back to the child's original event.
     */
    private fun dispatchChildError(m: CompositeTask, childTask: Task, childEvent: TaskEvent) {
        val errorEvent = TaskEvent(TaskEvent.errorType)
        errorEvent.setTarget(m)
        m.error = childTask.error
        m.errorEvent = errorEvent
        errorEvent.dispatchCallback = ErrorFinishRunnable(errorEvent, childTask, childEvent)
        errorEvent.retryCallback = ChildErrorCallback(m, childTask, childEvent)
        m.onErrorSignal.dispatch(errorEvent)
    }

    private class ChildErrorCallback(
        private val composite: CompositeTask,
        private val childTask: Task,
        private val childEvent: TaskEvent
    ) : TaskEvent.RetryCallback {
        /**
         * Runs when the composite's error event is answered, and forwards the same retry and force
         * values to the child's event on the child's own thread.
         */
        override fun onRetry(retry: Boolean, force: Boolean) {
            if (retry) {
                // A retry clears the error copied onto the composite in dispatchChildError, so
                // the parent can continue instead of finishing with it.
                composite.error = null
            }
            childTask.threadController.post { invokeCallback(childEvent, retry, force) }
        }

        private fun invokeCallback(childEvent: TaskEvent, retry: Boolean, force: Boolean) {
            // The child's event must carry a retry callback; if it has none, this throws.
            val callback = childEvent.retryCallback ?: throw IllegalStateException("Required value was null.")
            callback.onRetry(retry, force)
        }
    }

    private class ErrorFinishRunnable(
        private val errorEvent: TaskEvent,
        private val childTask: Task,
        private val childEvent: TaskEvent
    ) : core.RsRunnable {
        /**
         * Reads isHandled on the thread where this runs, then marks the child event on the child's
         * thread. The decrementPending call balances the increment made in onChildError.
         */
        override fun run() {
            val handled = errorEvent.isHandled
            childTask.threadController.post { finishEvent(handled, childEvent) }
        }

        private fun finishEvent(isHandled: Boolean, childEvent: TaskEvent) {
            if (isHandled) {
                childEvent.markHandled()
            }
            childEvent.decrementPending()
        }
    }

    /**
     * Called on the composite's thread for each pool child that finished without stopping the
     * composite, and always before startNextQueued, so children added here are considered when
     * choosing what runs next.
     */
    open fun doChildFinish(childTask: Task) {
        // optional override
    }

    /**
     * Because add is posted, the block task may already be running or finished when addWithParams
     * handles it. A running task enters the pool regardless of mode, while a finished one is
     * dropped there.
     */
    protected fun startNewCoroutineTask(block: () -> Unit) {
        val scope = core.AppEnvironment.coroutineScope
        val task = BlockTask(block, scope)
        add(task)
        if (!task.isRunning) {
            task.start()
        }
    }

    private class BlockTask(private val block: () -> Unit, scope: kotlinx.coroutines.CoroutineScope) : CoroutineTask(scope) {
        override fun doRun() {
            block.invoke()
        }
    }

    private fun onChildFinish(m: CompositeTask, e: Event?) {
        val task = (e as TaskEvent).taskTarget
        m.threadController.post { processChildFinish(m, task) }
    }

    /**
     * Unsubscribes before anything else, and a watcher removes the child even if the composite is
     * disposed. A child missing from the pool is ignored once the composite has finished, since
     * doFinish and doCancel empty the pool, and is logged otherwise. A cancelled composite stops
     * after the bookkeeping.
     */
    private fun processChildFinish(m: CompositeTask, task: Task) {
        m.unsubscribeChild(task)
        if (m.isWatcher) {
            m.removeChild(task)
        }
        if (m.isDisposed) {
            landscape.tasks.ErrorLog.report(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
            return
        }
        val uin = task.uin
        val data = m.taskDataMap.get(uin)
        m.taskDataMap.remove(uin)
        val i = m.pool.indexOf(task)
        if (i == -1) {
            if (m.isFinished) return
            landscape.tasks.ErrorLog.putString("task.name", task.name)
            landscape.tasks.ErrorLog.putString("name", m.name)
            landscape.tasks.ErrorLog.putBoolean("cancelled", m.isCancelled)
            landscape.tasks.ErrorLog.putBoolean("this.disposed", m.isDisposed)
            landscape.tasks.ErrorLog.report(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
            return
        }
        m.pool.removeAt(i)
        m.finishedTaskCount++
        if (m.isCancelled) return

        val error = task.error
        // A missing data entry for a child that was still in the pool is treated as fatal after
        // its details are logged.
        if (data == null){
            landscape.tasks.ErrorLog.putString("task.name", m.name)
            landscape.tasks.ErrorLog.putString("childTask.name", task.name)
            landscape.tasks.ErrorLog.putInt("childTask.hashCode", task.hashCode())
            landscape.tasks.ErrorLog.putInt("childTask.uin", task.uin)
            throw IllegalStateException("data is null")
        }
        // Unless the child is skip-error or this is a watcher, a child error finishes the
        // composite with that error, and a cancelled child finishes it with a "cancelled" RsError;
        // in both cases no further children start.
        if (!data.containsKey(KEY_SKIP_ERROR) && !m.isWatcher) {
            if (error != null) {
                m.errorFinish(error)
                return
            }
            if (task.isCancelled) {
                if (!data.containsKey(KEY_SKIP_ERROR)) {
                    m.errorFinish(rs.lib.mp.RsError("cancelled", i18n.translate("Error"), "Child cancelled, child.name=" + task.name))
                }
                return
            }
        }
        // doChildFinish may add a successor, so the next queued task is started after it.
        m.doChildFinish(task)
        m.startNextQueued()
    }

    /**
     * Runs only when the pool is empty. It pops from the front of the queue, calling remove() on
     * finished or cancelled entries: a queue of [A finished, B] removes A and pools B. An empty
     * result calls done() unless already finished.
     */
    private fun startNextQueued() {
        threadController.checkThread()
        if (pool.isEmpty()) {
            var task: Task? = null
            while (queue.isNotEmpty()) {
                val candidate = queue.removeAt(0)
                if (!candidate.isFinished && !candidate.isCancelled) {
                    task = candidate
                    break
                }
                remove(candidate)
            }
            if (task == null) {
                if (isFinished) return
                done()
                return
            }
            if (pool.indexOf(task) != -1) {
                val exception = IllegalStateException("CompositeTask, task is added to the pool for the second time")
                landscape.tasks.ErrorLog.report(exception)
            }
            // The candidate has already been taken off the queue and is not put back.
            if (isCancelled) {
                landscape.tasks.ErrorLog.report(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
                return
            }
            addToPool(task)
        }
    }

    /**
     * A successful finish with children still in the pool is only logged and the pool is kept. On
     * error or cancellation the pool is swapped for a new list first, and each child is
     * unsubscribed before being cancelled, so its finish signal does not come back here.
     */
    override fun doFinish(e: TaskEvent) {
        threadController.checkThread()
        if (!pool.isEmpty()) {
            if (error == null && !isCancelled) {
                val exception = IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks")
                landscape.tasks.ErrorLog.report(exception)
            } else {
                val list = pool
                pool = ArrayList()
                for (task in list) {
                    unsubscribeChild(task)
                    if (task.isCancellable) {
                        task.cancel()
                    }
                }
            }
            if (!pool.isEmpty()) {
                val exception = IllegalStateException("CompositeTask.myPool.size() is not empty")
                landscape.tasks.ErrorLog.report(exception)
            }
            queue = mutableListOf()
        }
        updateProgress()
    }

    /**
     * Clears bookkeeping before the base disposal; children are not cancelled or unsubscribed
     * here.
     */
    override fun doDispose() {
        pool.clear()
        queue.clear()
        taskDataMap.clear()
        super.doDispose()
    }

    /**
     * Same teardown as the error path of doFinish: children are detached, then cancelled if
     * cancellable, and the queue is dropped.
     */
    override fun doCancel() {
        if (!pool.isEmpty()) {
            val list = pool
            pool = ArrayList()
            for (task in list) {
                unsubscribeChild(task)
                if (task.isCancellable) {
                    task.cancel()
                }
            }
        }
        queue = mutableListOf()
    }

    override fun toString(): String {
        var s = "CompositeTask, name=$name"
        if (pool.isEmpty()) {
            return s + ", no children"
        }
        for (pt in pool) {
            val ptS = "\nchild=$pt"
            s += text.Format.format(ptS)
        }
        return s
    }

    /**
     * Composite progress is set by updateProgress through super.progress directly, so an outside
     * call is still applied but logged.
     */
    override fun progress(loaded: Int, total: Int) {
        super.progress(loaded, total)
        core.Logger.error("CompositeTask.progress() is not expected to be called")
    }

    /**
     * Subclasses add their child tasks here; children added during initialization are started by doStart().
     */
    protected open fun doInit() {
    }

    /**
     * A child that finishes or fails synchronously inside start() is not announced on
     * onNewTaskSignal.
     */
    private fun startChild(task: Task) {
        task.start()
        if (!task.isRunning) {
            return
        }
        val event = NewTask(task)
        onNewTaskSignal.dispatch(event)
    }

    /**
     * doInit runs with isInitializing set, so children reaching addToPool then are not started
     * there. If pool and queue are both empty afterwards, the composite completes at once;
     * otherwise the pool is started through startQueue.
     */
    override fun doStart() {
        if (isDisposed) {
            landscape.tasks.ErrorLog.putString("this", this.toString())
            landscape.tasks.ErrorLog.putString("name", name)
            landscape.tasks.ErrorLog.report(IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
        }
        isInitializing = true
        doInit()
        isInitializing = false
        if (isFinished) {
            // child task may be finished and it will cause finishing for this task too
            return
        }
        finishedTaskCount = 0
        // collect running children
        for (task in children) {
            if (task.isRunning) {
                trackedTasks.add(task)
            }
        }
        updateProgress()
        updateLabel()
        if (isFinished) {
            return
        }
        if (pool.isEmpty() && queue.isEmpty()) {
            done()
        } else {
            // Only children already in the pool are in the snapshot; later pool additions are
            // started by addToPool, because isInitializing is false again by then.
            val startQueue = ArrayList<Task>(pool.size)
            var i = 0
            val n = pool.size
            while (i < n) {
                startQueue.add(i, pool[i])
                i++
            }
            this.startQueue = startQueue

            processStartQueue.invoke()
        }
    }

    /**
     * Starts one snapshot entry per call. It stops as soon as the composite is finished, and after
     * the last entry it calls startNextQueued in case the pool emptied meanwhile.
     */
    private fun processStartQueue(m: CompositeTask) {
        val tasks = m.startQueue ?: return
        // A composite cancelled or failed meanwhile starts no more children.
        if (m.isFinished) return
        if (tasks.isEmpty()) {
            return
        }
        val task = tasks.removeAt(0)
        // if task is in the pool and started but finished soon, it will be removed from the pool
        if (!m.isWatcher) {
            if (!task.isRunning && !task.isFinished) {
                m.startChild(task)
            }
        }
        if (isFinished) {
            return
        }
        if (tasks.isEmpty()) {
            m.startNextQueued()
            return
        }
        if (isFinished) {
            return
        }
        // Remaining start-queue entries are handled one per message on its own thread's message
        // queue instead of in a loop, so each child start runs in its own message; the same lambda
        // instance is re-posted every time.
        threadController.runLater(processStartQueue)
    }

    /**
     * Throws if disposed. The child is unsubscribed only if it was in the pool, and the data entry
     * is dropped so no later finish is matched to it.
     */
    fun remove(task: Task) {
        if (isDisposed) {
            throw IllegalStateException("the task is disposed, task=$this")
        }
        removeChild(task)
        taskDataMap.remove(task.uin)
        if (pool.remove(task)) {
            unsubscribeChild(task)
        }
        queue.remove(task)
        if (pool.contains(task)) {
            landscape.tasks.ErrorLog.report(IllegalStateException("Pool contains task, this=$this, task=$task"))
        }
        if (queue.contains(task)) {
            landscape.tasks.ErrorLog.report(IllegalStateException("Queue contains task, this=$this, task=$task"))
        }
    }

    private fun unsubscribeChild(task: Task) {
        task.onStartSignal.remove(onChildStart)
        task.onProgressSignal.remove(onChildProgress)
        task.onLabelChangeSignal.remove(onChildLabelChange)
        task.onErrorSignal.remove(onChildError)
        task.onFinishSignal.remove(onChildFinish)
    }

    private fun subscribeChild(task: Task) {
        task.onStartSignal.add(onChildStart)
        task.onProgressSignal.add(onChildProgress)
        task.onLabelChangeSignal.add(onChildLabelChange)
        task.onErrorSignal.add(onChildError)
        task.onFinishSignal.add(onChildFinish)
    }

    /**
     * Keeps the composite needed while any child is pooled or queued.
     */
    override fun doNeed(): Boolean {
        return isNeed || pool.isNotEmpty() || queue.isNotEmpty()
    }

    /**
     * Sums units and totals over tracked tasks, skipping NaN units and zero totals; for example A
     * 3/10, B NaN/8 and C 5/0 give 3/10.
     */
    private fun updateProgress() {
        var value = 0
        var total = 0
        for (task in trackedTasks) {
            if (task.units.toFloat().isNaN()) continue
            if (task.totalUnits == 0) continue
            value += task.units.toInt()
            total += task.totalUnits
        }
        super.progress(value, total)
    }

    /**
     * Takes the first non-null label in pool order; if every pooled child's label is null, the
     * previous label is kept.
     */
    private fun updateLabel() {
        if (pool.size == 0) {
            label = null
            return
        }
        for (task in pool) {
            val label = task.label
            if (label != null) {
                this.label = label
                break
            }
        }
    }

    /**
     * Iterates over a copy for removeChild, since removeChild changes children during the loop.
     */
    override fun doAfterFinish() {
        for (task in children) {
            task.parent = null
        }
        children.toList().forEach { removeChild(it) }
        trackedTasks.clear()
    }

    /**
     * KEY_SKIP_ERROR is checked only for presence. DEBUG_ALL_SUCCESSIVE affects only add(task,
     * isSkipError, mode) and the overloads built on it.
     */
    companion object {
        const val KEY_MODE = "mode"
        const val KEY_SKIP_ERROR = "skipError"
        @JvmField
        var DEBUG_ALL_SUCCESSIVE = false
    }
}
