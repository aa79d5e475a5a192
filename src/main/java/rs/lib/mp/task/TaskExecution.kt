/*
 * Runs a TaskRunnable's prepare step in a coroutine on the default dispatcher. It then posts the
 * execute step to threadController unless cancel was called in between.
 */
package rs.lib.mp.task

import core.AppEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import rs.lib.mp.thread.ThreadController

/**
 * Coroutine helper for CoroutineTask runnable invocation.
 */
class TaskExecution(private val scope: CoroutineScope, val runnable: TaskRunnable) {
    /**
     * Callers may replace this before launchCoroutine; CoroutineTask sets a child of its own
     * controller.
     */
    var threadController: ThreadController = AppEnvironment.threadController.child()
    private var cancelled = false

    lateinit var job: Job

    /**
     * Setting cancelled makes a later runIfActive skip posting, and cancelAll drops an execute
     * that is already posted.
     */
    fun cancel() {
        cancelled = true
        threadController.cancelAll()
        if (this::job.isInitialized) {
            job.cancel()
        }
    }

    fun runIfActive() {
        if (cancelled) return
        threadController.post {
            invokeRunnable()
        }
    }

    private fun invokeRunnable() {
        runnable.execute()
    }

    fun launchCoroutine() {
        job = scope.launch(Dispatchers.Default){
            runnable.prepare()
            runIfActive()
        }
    }
}
