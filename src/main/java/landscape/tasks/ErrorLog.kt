package landscape.tasks

import core.Logger

/**
 * Reports errors with the key/value context gathered before each report, then clears it.
 */
class ErrorLog {
    companion object {
        /**
         * These extras are shared by all callers. The same lock guards the writes and the report
         * that reads and clears them.
         */
        private val extras = LinkedHashMap<String, String?>()

        /**
         * Lets Java reach the companion as ErrorLog.getInstance().
         */
        @JvmStatic
        val instance: Companion
            get() = this

        @JvmStatic
        @Synchronized
        fun putString(key: String, value: String?) {
            extras[key] = value
        }

        /**
         * Values are stored as text. A later put of the same key replaces the earlier value and
         * keeps its place in the order.
         */
        @JvmStatic
        fun putBoolean(key: String, value: Boolean) = putString(key, value.toString())

        @JvmStatic
        fun putInt(key: String, value: Int) = putString(key, value.toString())

        @JvmStatic
        fun putLong(key: String, value: Long) = putString(key, value.toString())

        @JvmStatic
        fun putFloat(key: String, value: Float) = putString(key, value.toString())

        /** Logs the exception with the gathered context; the app carries on. */
        @JvmStatic
        @Synchronized
        fun logException(t: Throwable) {
            val context = if (extras.isEmpty()) "" else extras.entries.joinToString(", ", " [", "]")
            // Cleared at each report, so context never carries over to the next error.
            extras.clear()
            Logger.error("ErrorLog$context: ${Logger.getStackTrace(t, true)}")
        }

        @JvmStatic
        fun report(t: Throwable) = logException(t)
    }
}
