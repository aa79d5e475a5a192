package rs.lib.mp.task

/**
 * Makes a task when it is needed, for example on another thread.
 */
interface TaskBuilder {
    /**
     * Nothing is made until this is called.
     */
    fun build(): Task
}
