/*
 * Bridges a task finish event to LoadShowcaseTask.read, starting the cached showcase read.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

internal class DoInitFinishCallback(private val task: LoadShowcaseTask) : Task.FinishCallback {
    override fun onFinish(event: TaskEvent) {
        task.read()
    }
}
