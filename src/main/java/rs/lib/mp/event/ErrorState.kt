package rs.lib.mp.event

/**
 * The error a view shows, or null when there is none; listeners hear each change.
 */
class ErrorState<T>(value: T) : ObservableValue<T>(value)
