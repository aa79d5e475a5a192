/*
 * Runs a subclass's doRun body in a coroutine on the default dispatcher, then finishes the task
 * back on its thread controller. Each start or retry builds a fresh TaskExecution: its prepare
 * hook runs the body, and its execute hook calls invokeFinish. An error reported while the body
 * runs is held in pendingError and reported once the body returns. Calls to done are posted to the
 * thread controller, and wasDoneCalled keeps the automatic finish from calling done a second time.
 */
package rs.lib.mp.task

import kotlinx.coroutines.CoroutineScope
import rs.lib.mp.RsError

abstract class CoroutineTask(val scope: CoroutineScope): Task() {

    private var pendingError: RsError? = null
    private var wasDoneCalled = false
    @Volatile
    private var isBodyDone = false
    lateinit var execution: TaskExecution
    var isAutoFinish = true

    private fun runJob() {

        // Cancelling the previous execution drops its posted finish, so an old run cannot finish a
        // retried one.
        if (this::execution.isInitialized) execution.cancel()
        execution = TaskExecution(scope, object : TaskRunnable() {
            override fun doExecute() {
                invokeFinish()
            }

            override fun doPrepare() {
                runBody()
            }
        })
        execution.threadController = threadController.child()
        execution.launchCoroutine()
    }

    private fun runBody() {
        doRun()
    }

    open fun doRun() {
    }

    override fun doCancel() {
        execution.cancel()
    }

    override fun doRetry(force: Boolean) {
        pendingError = null
        wasDoneCalled = false
        isBodyDone = false
        runJob()
    }


    override fun doStart() {
        runJob()
    }

    private fun invokeFinish() {
        isBodyDone = true
        if (isCancelled) return
        val pending = pendingError
        if (pending != null) {
            super.errorFinish(pending)
            return
        }
        // With isAutoFinish off, the subclass must call done itself once the body has returned.
        if (!isAutoFinish) return
        threadController.post {
            if (!wasDoneCalled) {
                wasDoneCalled = true
                done()
            }
        }
    }

    override fun errorFinish(error: RsError) {
        if (isFinished) {
            super.errorFinish(error)
            return
        }

        pendingError = error
        // Once the body has returned, nothing else would report the error, so it is reported now.
        if (isBodyDone) threadController.post { invokeFinish() }
    }

    override fun done() {
        threadController.post {
            wasDoneCalled = true
            super.done()
        }
    }
}
