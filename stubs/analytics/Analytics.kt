package analytics

import core.Logger

/**
 * Stand-in for the analytics service: events are written to the log and kept in [events].
 */
object Analytics {
    @JvmField
    val events = ArrayList<String>()

    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) {
        Logger.info("Analytics", "$name ${params ?: ""}")
        synchronized(events) { events.add(name) }
    }
}
