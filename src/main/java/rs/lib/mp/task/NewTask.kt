package rs.lib.mp.task

/**
 * Event that carries a new task.
 */
class NewTask(private val task: Task): TaskEvent(defaultName) {
    /**
     * Exposes the carried task as the event's target instead of the dispatcher.
     */
    override val taskTarget get() = task

    companion object {
        private val defaultName = "newTask"
    }
}
