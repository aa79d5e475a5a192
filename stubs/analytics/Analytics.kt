package analytics

import android.app.Activity
import core.Logger

/**
 * Stand-in for the analytics service: events are written to the log and kept in [events], and the
 * tracked screen in [screenName].
 */
object Analytics {
    @JvmField
    val events = ArrayList<String>()

    /** The screen that the user is on, as last tracked; null when none is. */
    @JvmStatic
    var screenName: String? = null
        private set

    @JvmStatic
    fun logEvent(name: String, params: Map<String, *>?) {
        Logger.info("Analytics", "$name ${params ?: ""}")
        synchronized(events) { events.add(name) }
    }

    @JvmStatic
    fun setCurrentScreen(activity: Activity, name: String?) {
        screenName = name
    }
}
