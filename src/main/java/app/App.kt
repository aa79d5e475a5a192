package app

import android.app.Application
import core.AppContext

/**
 * The application: it holds the app's context and starts the model.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppContext.setContext(this)
    }

    companion object {
        @JvmField
        var instance: App? = null
    }
}
