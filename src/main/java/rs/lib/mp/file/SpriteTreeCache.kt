package rs.lib.mp.file

import rs.lib.mp.task.Task
import rs.lib.mp.task.WaitTask

/**
 * The sprite trees downloaded to disk. A purge of old trees may run; loads started meanwhile wait
 * for it, and loads register while they run so that a purge knows the trees in use.
 */
object SpriteTreeCache {
    private val loadTasks = ArrayList<Task>()
    private var purgeTask: Task? = null

    /** The tasks loading sprite trees now. */
    val runningLoads: List<Task>
        get() = loadTasks

    fun registerLoadTask(task: Task) {
        loadTasks.add(task)
        // Removed when the task finishes, so the list holds only loads that are still running.
        task.onFinishSignal.addOnce { loadTasks.remove(task) }
    }

    /** Runs a purge; loads started until it finishes wait for it. */
    fun startPurge(task: Task) {
        purgeTask = task
        task.start()
    }

    /** A task that waits for the running purge, or null when none runs. */
    fun createWaitPurgeTask(): Task? {
        // A purge that has finished counts as none.
        val purge = purgeTask?.takeIf { !it.isFinished } ?: return null
        return WaitTask(purge)
    }
}
