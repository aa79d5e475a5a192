package host

import app.App

/**
 * The app as its screens reach it. Activities are made with [activityHost] and build their views
 * once the app's model is ready.
 */
class Host private constructor() {
    /** Runs the callback on the main thread once the model has loaded and started. */
    fun whenModelReady(callback: () -> Unit) = App.whenReady(callback)

    companion object {
        @JvmStatic
        val activityHost = Host()
    }
}
