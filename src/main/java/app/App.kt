package app

import android.app.Application
import core.AppContext
import core.AppEnvironment
import g6.BillingService
import java.util.UUID
import n7.Settings
import remoteconfig.RemoteConfigService
import yo.lib.mp.model.Edition
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.options.GeneralSettings

/**
 * The application: it holds the app's context and starts the model on the main thread.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppContext.setContext(this)
        Settings.init(getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE))
        AppEnvironment.threadController.runLater { startModel() }
    }

    /**
     * Sets what the model needs (store, edition, billing, client id, remote config), runs its load
     * task, then starts the model and its save watcher; the [whenReady] callbacks run after that.
     * The model lives as long as the process, so only the first call starts it.
     */
    fun startModel() {
        if (isModelStarted) return
        isModelStarted = true
        val model = YoModel
        model.store = STORE
        model.edition = EDITION
        if (GeneralSettings.clientId == null) GeneralSettings.clientId = UUID.randomUUID().toString()
        model.billingService = BillingService()
        model.remoteConfig = YoRemoteConfig(RemoteConfigService())
        val task = checkNotNull(model.loadTask)
        task.onFinishSignal.addOnce {
            model.start()
            model.saveWatcher.start()
            isModelReady = true
            readyCallbacks.toList().also { readyCallbacks.clear() }.forEach { it() }
        }
        task.start()
    }

    /** The app's model. */
    fun getModel(): YoModel = YoModel

    companion object {
        const val SETTINGS_NAME = "settings"
        /** The store and edition of this build. */
        val STORE = Store.PLAY_STORE
        val EDITION = Edition.FREE

        @JvmField
        var instance: App? = null
        private var isModelStarted = false
        /** True once the model has loaded and started. */
        var isModelReady = false
            private set
        private val readyCallbacks = ArrayList<() -> Unit>()

        /** Runs the callback on the main thread once the model is ready. */
        @JvmStatic
        fun whenReady(callback: () -> Unit) {
            AppEnvironment.threadController.checkThread()
            if (isModelReady) callback() else readyCallbacks.add(callback)
        }
    }
}
