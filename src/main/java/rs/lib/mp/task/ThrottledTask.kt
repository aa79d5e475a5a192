/*
 * Composite task that keeps at most maxChildren unfinished children and holds extra submissions in
 * a first-in, first-out queue.
 */
package rs.lib.mp.task

class ThrottledTask(private val maxChildren: Int): CompositeTask() {

    private val queue = ArrayList<Task>()

    fun submit(task: Task) {
        threadController.checkThread()

        if (children.count { !it.isFinished } < maxChildren) {
            add(task, false)
        } else {
            queue.add(task)
        }
    }

    /**
     * Each finished child admits one queued task.
     */
    override fun doChildFinish(childTask: Task) {
        if (queue.isEmpty()) return

        val task = queue.removeAt(0)
        add(task, false)
    }

}
