package rs.lib.mp.event

/**
 * A value whose changes are dispatched through [onChange]; setting an equal value dispatches
 * nothing.
 */
open class ObservableValue<T>(initialValue: T) {
    val onChange = Signal<T>()

    var value: T = initialValue
        set(value) {
            // Compared by equals, so changing a field inside the same object dispatches nothing.
            if (field == value) return
            field = value
            // Dispatched after the field is set, so listeners that read value see the new one.
            onChange.dispatch(value)
        }

    fun set(value: T) {
        this.value = value
    }

    fun get(): T = value

    /** Drops the listeners. */
    fun dispose() {
        onChange.removeAll()
    }
}
