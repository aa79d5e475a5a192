package rs.lib.mp.event

/**
 * Receives the values that a [Signal] dispatches.
 */
fun interface EventListener<in T> {
    /**
     * A fun interface, so a Kotlin or Java lambda converts to it.
     */
    fun onEvent(value: T)
}
