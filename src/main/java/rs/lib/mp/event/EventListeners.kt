package rs.lib.mp.event

/**
 * Makes listeners out of lambdas, where a signal is to be given an [EventListener].
 */
object EventListeners {
    /**
     * Each call makes a new listener; keep it if it must be removed later.
     */
    fun <T> create(callback: (T) -> Unit): EventListener<T> = EventListener { callback(it) }
}
