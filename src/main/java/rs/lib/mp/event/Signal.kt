package rs.lib.mp.event

/**
 * A list of listeners that each dispatched value is passed to, in the order they were added.
 * A listener added or removed during a dispatch takes effect from the next one.
 */
class Signal<T> {
    private class Entry<T>(val key: Any, val once: Boolean, val call: (T) -> Unit)

    @Volatile
    private var entries: List<Entry<T>> = emptyList()

    fun add(listener: (T) -> Unit) = addEntry(Entry(listener, false, listener))

    fun add(listener: EventListener<T>) = addEntry(Entry(listener, false) { listener.onEvent(it) })

    fun addOnce(listener: (T) -> Unit) = addEntry(Entry(listener, true, listener))

    fun addOnce(listener: EventListener<T>) = addEntry(Entry(listener, true) { listener.onEvent(it) })

    fun remove(listener: Any) {
        synchronized(this) {
            // Removes every entry with this key. For an EventListener, the key is the listener
            // object and not its wrapping lambda.
            entries = entries.filter { it.key != listener }
        }
    }

    fun removeAll() {
        entries = emptyList()
    }

    fun hasListeners(): Boolean = entries.isNotEmpty()

    /** True when the listener was added and not yet removed. */
    fun has(listener: Any): Boolean = entries.any { it.key == listener }

    fun dispatch(value: T) {
        for (entry in entries) {
            // A once-listener is removed before it is called, so a dispatch started from inside it
            // won't call it again.
            if (entry.once) remove(entry.key)
            entry.call(value)
        }
        (value as? Event)?.onDispatched()
    }

    private fun addEntry(entry: Entry<T>) {
        synchronized(this) {
            entries = entries + entry
        }
    }
}
