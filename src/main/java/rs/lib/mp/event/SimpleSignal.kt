/*
 * Lets no-argument listeners use a Signal of Unit by wrapping each one and keeping its wrapper, so
 * that the same listener can later be removed.
 */
package rs.lib.mp.event

/**
 * A signal that carries no value.
 */
class SimpleSignal {
    private val signal = Signal<Unit>()
    private val wrappers = HashMap<() -> Unit, (Unit) -> Unit>()

    fun add(listener: () -> Unit) {
        val wrapper: (Unit) -> Unit = { listener() }
        synchronized(wrappers) { wrappers[listener] = wrapper }
        signal.add(wrapper)
    }

    fun remove(listener: () -> Unit) {
        // A listener that was never added finds no wrapper and removes nothing.
        synchronized(wrappers) { wrappers.remove(listener) }?.let { signal.remove(it) }
    }

    fun hasListeners(): Boolean = signal.hasListeners()

    fun dispatch() = signal.dispatch(Unit)
}
