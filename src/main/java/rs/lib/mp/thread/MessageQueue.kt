package rs.lib.mp.thread

/**
 * Work deferred to the next round of a thread's loop. [reset] drops what was deferred so far.
 */
class MessageQueue(private val controller: ThreadController) {
    private var generation = 0

    fun defer(block: () -> Unit) {
        val g = generation
        // A block deferred before a reset finds a newer generation and is skipped.
        controller.runLater { if (g == generation) block() }
    }

    fun reset() {
        generation++
    }
}
