package platform

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

/**
 * Whether the user sees the app: its started activities are counted through the lifecycle
 * callbacks that the application registers.
 */
object AppState : Application.ActivityLifecycleCallbacks {
    /**
     * A count rather than a flag, so activities started one after another are all tracked.
     */
    private var startedCount = 0

    /** True while none of the app's activities is started. */
    val isBackground: Boolean
        get() = startedCount == 0

    /** True while one of the app's activities is started; the context is any of the app's. */
    fun isInForeground(context: Context): Boolean = !isBackground

    override fun onActivityStarted(activity: Activity) {
        startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        // The count never goes below 0, even for a stop that had no counted start.
        if (startedCount > 0) startedCount--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
