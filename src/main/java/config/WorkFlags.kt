package config

/**
 * The switch of the app's background work: while it is off no work is handed to WorkManager.
 */
object WorkFlags {
    /**
     * On by default; work is handed over until this is turned off.
     */
    @JvmField
    var enabled = true
}
