package actor

/**
 * An actor that can be switched on and off; it starts off.
 */
open class BaseActor {
    /**
     * Starts false, so an actor stays switched off until setEnabled(true) is called.
     */
    private var enabled = false

    open fun setEnabled(value: Boolean) {
        enabled = value
    }

    open fun isEnabled(): Boolean = enabled
}
