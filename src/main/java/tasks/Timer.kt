package tasks

/**
 * A task that ends [delay] milliseconds of enabled ticks after its start.
 */
class Timer(var delay: Long) : Task() {
    private var elapsed = 0L

    override fun doStart() {
        elapsed = 0
    }

    override fun doTick(deltaMs: Long) {
        elapsed += deltaMs
        // Overshoot is dropped; a delay of 0 ends on the first enabled tick.
        if (elapsed >= delay) complete()
    }
}
