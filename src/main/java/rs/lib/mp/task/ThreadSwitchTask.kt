/*
 * Links a task on this task's thread controller to work on another controller: it wraps an
 * existing target, builds one from a TaskBuilder, or runs a plain runnable there. Starting posts
 * to the target controller, which subscribes listeners and starts the target. The listeners repost
 * the target's start, progress, error and finish onto this task's controller. Cancellation and
 * listener removal go back to the target controller, and error events carry callbacks that route
 * handling and retry back to the target.
 */
package rs.lib.mp.task

import core.RsRunnable
import landscape.tasks.ErrorLog
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController
import text.Format

/**
 * Task from one ThreadController to another.
 * The ThreadController sets on creation.
 * It listens to the target onStart onError or onFinish and dispatch own corresponding (start, error or finish) events.
 */
class ThreadSwitchTask : Task {
    private var targetThreadController: ThreadController? = null
    var target: Task? = null
        private set
    /**
     * Listeners are kept in fields so that doFinish can remove the same instances that doStart
     * added.
     */
    private val onStartListener: (TaskEvent) -> Unit = { e -> onTargetStart(e) }
    private val progressListener = ProgressListener()
    private val errorListener: (TaskEvent) -> Unit = { e -> onTargetError(e) }
    private val finishListener: (TaskEvent) -> Unit = { e -> onTargetFinish(e) }
    private var runnable: RsRunnable? = null
    private var targetBuilder: TaskBuilder? = null

    /**
     * When false, a target error is neither dispatched as this task's error event nor turned into
     * an error finish; the task then finishes as done.
     */
    var propagateErrors = true


    /**
     * Creates ThreadSwitchTask, wraps to existing target.
     * @param target target task
     */
    constructor(target: Task) {
        this.target = target
        targetThreadController = target.threadController
        // Wrapping needs the target's controller, since all work on the target is posted there.
        if (targetThreadController == null) throw IllegalStateException("targetThreadController is null")
    }

    /**
     * Creates ThreadSwitchTask, wraps to existing target.
     * @param target target task
     */
    constructor(target: Task, name: String): this(target) {
        this.name = name
    }

    /**
     * Runnable mode has no target: the runnable runs on the given controller, and then this task
     * finishes.
     */
    constructor(targetThreadController: ThreadController, runnable: RsRunnable) {
        this.targetThreadController = targetThreadController
        this.runnable = runnable
    }

    /**
     * Creates ThreadSwitchTask, creates target inside ThreadController that will be set in `start()`
     * @param targetTaskBuilder
     */
    constructor(targetThreadController: ThreadController, targetTaskBuilder: TaskBuilder) {
        // In builder mode the target is built on the target thread when the task starts.
        this.targetThreadController = targetThreadController
        targetBuilder = targetTaskBuilder
    }

    protected override fun doCancel() {
        val target = target
        if (target == null) return
        checkNotNull(targetThreadController).post {
            // Checked on the target thread, so a target that has finished in the meantime is not
            // cancelled.
            if (target.isRunning) target.cancel()
        }
    }

    protected override fun doFinish(e: TaskEvent) {
        checkNotNull(targetThreadController).runLater {
            val target = target
            if (target != null) {
                target.onStartSignal.remove(onStartListener)
                target.onProgressSignal.remove(progressListener)
                target.onErrorSignal.remove(errorListener)
                target.onFinishSignal.remove(finishListener)
            }
        }
    }

    protected override fun doStart() {
        if (isFinished) throw IllegalStateException("Already finished")
        if (targetThreadController == null) {
            ErrorLog.putBoolean("running", isRunning)
            ErrorLog.putBoolean("finished", isFinished)
            ErrorLog.putString("name", name)
            throw IllegalStateException("targetThreadController is null")
        }
        targetThreadController!!.post {
            // When the target thread turns out to be this task's own thread, the task cancels
            // itself instead of going on.
            if (threadController.isCurrentThread()) {
                cancel()
                return@post
            }
            if (isCancelled) {
                return@post
            }
            if (runnable != null) {
                runnable!!.run()
                // Finishing is posted back to this task's thread; the running check skips it if
                // the task was cancelled in the meantime.
                threadController.runLater { if (isRunning) done() }
                return@post
            }
            if (targetBuilder != null) {
                // A builder is used only once; a target that is already set makes this throw.
                if (target != null) throw IllegalStateException("target is not null")
                target = targetBuilder!!.build()
            }
            if (target == null) throw NullPointerException("target is null")
            val target = target!!
            // An already finished target sends no more signals, so its outcome is applied on this
            // task's thread without subscribing.
            if (target.isFinished) {
                threadController.runLater { completeWithTarget(target) }
                return@post
            }
            target.onStartSignal.add(onStartListener)
            target.onProgressSignal.add(progressListener)
            target.onErrorSignal.add(errorListener)
            target.onFinishSignal.add(finishListener)
            if (!target.isRunning) {
                target.start()
            }
        }
    }

    private fun onTargetStart(e: TaskEvent) {
        // Events raised on this task's own thread are ignored here and in the other target
        // listeners.
        if (threadController.isCurrentThread()) return
        threadController.post {
            if (isFinished) return@post
            // A target that is started by someone else also starts this wrapper.
            if (!isRunning) {
                start()
            }
        }
    }

    private fun onTargetError(e: TaskEvent) {
        if (threadController.isCurrentThread()) return
        if (!propagateErrors) return

        // Keeps the target's error event pending until TargetFinishRunner, which is set as this
        // task's dispatch callback, takes the count back on the target thread.
        e.pendingCount += 1
        
        threadController.post {
            handleTargetError(e)
        }
    }

    private fun handleTargetError(e: TaskEvent) {
        val event = TaskEvent(TaskEvent.errorType)
        event.setTarget(this)
        val target = checkNotNull(target)
        // This task takes the target's error as its own before the error event is dispatched.
        error = target.error
        errorEvent = event
        event.dispatchCallback = TargetFinishRunner(event, target, e)
        // A retry here is forwarded to the target's own retry callback on the target thread; a
        // retry clears this task's error first.
        event.retryCallback = FinishCallbackAdapter(this, target, e)
        onErrorSignal.dispatch(event)
    }

    private inner class ProgressListener : EventListener<Any?> {
        fun handleProgress(value: Event) {
            val e = value as TaskEvent

            if (threadController.isCurrentThread()) return

            threadController.post { if (isRunning) progress(e.units, e.totalUnits) }

        }

        override fun onEvent(value: Any?) {
            handleProgress(value as Event)
        }
    }

    private fun onTargetFinish(e: TaskEvent) {
        if (threadController.isCurrentThread()) return
        threadController.post { completeFromTarget() }
    }

    private fun completeFromTarget() {
        // Ignored unless this task is still running, for example after it was cancelled.
        if (!isRunning) return


        val target = checkNotNull(target)
        // Outcome order: a cancelled target cancels this task; otherwise an error fails it if
        // propagateErrors is set, and else the task is done.
        if (target.isCancelled) {
            cancel()
            return
        }
        val error = target.error
        if (error != null && propagateErrors) {
            errorFinish(error)
            return
        }
        done()
    }

    private fun completeWithTarget(target: Task) {
        if (!isRunning) return


        if (target.isCancelled) {
            cancel()
            return
        }

        val error = target.error
        if (error != null && propagateErrors) {
            errorFinish(error)
            return
        }
        done()
    }

    override fun toString(): String {
        var s = "ThreadSwitchTask, name=" + name
        s += Format.format("\n\ttarget=" + target)
        return s
    }

    private class TargetFinishRunner(
        private val event: TaskEvent,
        private val target: Task,
        private val sourceEvent: TaskEvent
    ): RsRunnable {
        override fun run() {
            // The handled flag is read on the calling thread before the hop, then applied to the
            // source event on the target thread.
            val handled = event.isHandled
            target.threadController.post {
                if (handled) {
                    sourceEvent.markHandled()
                }
                sourceEvent.decrementPending()
            }
        }
    }

    private class FinishCallbackAdapter(
        private val threadSwitchTask: ThreadSwitchTask,
        private val target: Task,
        private val sourceEvent: TaskEvent
    ): TaskEvent.RetryCallback {
        override fun onRetry(retry: Boolean, force: Boolean) {
            if (retry) {
                threadSwitchTask.error = null
            }
            target.threadController.post {
                // The source event's own retry callback is required; without one, this throws on
                // the target thread.
                val callback = checkNotNull(sourceEvent.retryCallback)
                callback.onRetry(retry, force)
            }
        }
    }
}
