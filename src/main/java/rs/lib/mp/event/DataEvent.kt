package rs.lib.mp.event

/**
 * An event that carries a value.
 */
open class DataEvent<T>(type: String, val data: T) : Event(type)
