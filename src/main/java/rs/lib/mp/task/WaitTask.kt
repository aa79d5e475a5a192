package rs.lib.mp.task

/**
 * Finishes when the task it waits for has finished, whatever its result.
 */
class WaitTask(private val target: Task) : Task() {
    override fun doStart() {
        if (target.isFinished) {
            done()
            return
        }
        // Checked because this task may have stopped while the target was still running.
        target.onFinishSignal.addOnce { if (isRunning) done() }
    }
}
