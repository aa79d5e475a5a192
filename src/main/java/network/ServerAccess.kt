package network

import rs.lib.mp.event.SimpleSignal

/**
 * The lock on the app's access to its servers, which the remote config may set (for old builds, say).
 */
object ServerAccess {
    @JvmStatic
    var isLocked = false
        private set

    @JvmField
    val onChange = SimpleSignal()

    @JvmStatic
    fun setLock(value: Boolean) {
        // Setting the lock to its current value sends no signal.
        if (isLocked == value) return
        isLocked = value
        onChange.dispatch()
    }
}
