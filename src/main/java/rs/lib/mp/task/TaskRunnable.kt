package rs.lib.mp.task

/**
 * Work in two steps: [prepare] runs in the background, then [execute] on the task's thread.
 */
abstract class TaskRunnable {
    /**
     * Public entry points over the protected steps; subclasses implement only doPrepare and
     * doExecute.
     */
    fun prepare() = doPrepare()

    fun execute() = doExecute()

    protected abstract fun doPrepare()

    protected abstract fun doExecute()
}
