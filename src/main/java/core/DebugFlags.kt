package core

/**
 * Switches for debug builds; all are off in the released app.
 */
object DebugFlags {
    /**
     * Every switch is a plain mutable field that is off by default. isBeta and isBetaBuild are
     * separate switches and can differ.
     */
    @JvmField
    var isDebug = false

    /** A second dispose of a task throws instead of passing silently. */
    @JvmField
    var checkDisposed = false

    /** A second start of a task throws instead of being logged. */
    @JvmField
    var throwOnDoubleStart = false

    /** A beta build: checks that cost time run and report what they find. */
    @JvmField
    var isBetaBuild = false

    /** Errors found by checks are only logged. */
    @JvmField
    var logErrors = false

    /** Shows a bar of grandpa's mood over him. */
    @JvmField
    var moodIndicator = false

    /** The climate region the village takes in a debug build, such as "russia"; null for none. */
    @JvmField
    var forcedRegion: String? = null

    /** Errors found by checks are thrown, unless they are only logged. */
    @JvmField
    var throwErrors = false

    /** A beta build, which talks to the beta servers. */
    @JvmField
    var isBeta = false

    /** A build for automated tests, with short intervals. */
    @JvmField
    var isTestBuild = false

    /** The forecast's date is taken as today even when the device's clock looks wrong. */
    @JvmField
    var skipDateCheck = false

    /** A TV debug build that runs with the test server's parameters. */
    @JvmField
    var isTvTestMode = false

    /** The debug tests of the main screen run their loads. */
    @JvmField
    var testMode = false
}
