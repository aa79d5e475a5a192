package core

import android.content.Context

/**
 * Holds the application context, set once when the app starts.
 */
object AppContext {
    private var context: Context? = null

    @JvmStatic
    fun setContext(context: Context) {
        // Keeps the application context so that no activity is held; the given context is used
        // when that is null.
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context = checkNotNull(context) { "AppContext is not set" }
}
