package core

/**
 * The recent lines of the app's log, for error reports.
 */
object LogDump {
    private const val LINES = 200

    /** The last lines of the device log, or an empty text when it can't be read. */
    fun dump(): String = try {
        // -d dumps the log and exits instead of following it, so readText returns; errors are
        // merged into the output.
        val process = ProcessBuilder("logcat", "-d", "-t", LINES.toString()).redirectErrorStream(true).start()
        process.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        ""
    }
}
