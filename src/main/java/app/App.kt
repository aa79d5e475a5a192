package app

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import core.AppContext
import core.AppEnvironment
import device.LocationMonitor
import g6.BillingService
import java.util.UUID
import n7.Settings
import platform.AppState
import remoteconfig.RemoteConfigService
import yo.host.worker.RuConfigDownloadWorker
import yo.host.worker.WeatherDownloadWorker
import yo.host.worker.WorkGeoLocationInfoDownloader
import yo.lib.mp.model.Edition
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.WeatherRequest

/**
 * The application: it holds the app's context and starts the model on the main thread.
 */
class App : Application() {

    /**
     * Sets up the state of the whole process; the model is not started here but handed to the main
     * thread controller's runLater.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        AppContext.setContext(this)
        Settings.init(getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE))
        // From here on AppState receives the lifecycle callbacks of every activity.
        registerActivityLifecycleCallbacks(AppState)
        // WorkManager lives as long as the process, like the model, so only the first instance sets it up.
        if (!WorkManager.isInitialized()) WorkManager.initialize(this, Configuration.Builder().build())
        AppEnvironment.threadController.runLater { startModel() }
    }

    /**
     * Sets what the model needs (store, edition, billing, client id, remote config), runs its load
     * task, then starts the model and its save watcher; the [whenReady] callbacks run after that.
     * The model lives as long as the process, so only the first call starts it.
     */
    fun startModel() {
        // The flag lives in the companion, so a second call in the same process returns at once.
        if (isModelStarted) return
        isModelStarted = true
        val model = YoModel
        model.store = STORE
        model.edition = EDITION
        // A client id is made only while none is set, so an existing id is kept.
        if (GeneralSettings.clientId == null) GeneralSettings.clientId = UUID.randomUUID().toString()
        model.billingService = BillingService()
        model.remoteConfig = YoRemoteConfig(RemoteConfigService())
        // Fails at once when the model has no load task.
        val task = checkNotNull(model.loadTask)
        // addOnce: the start runs on the first finish of the load task only.
        task.onFinishSignal.addOnce {
            model.start()
            model.saveWatcher.start()
            startWork()
            isModelReady = true
            // The list is copied and cleared before the callbacks run; a callback that calls
            // whenReady then runs at once, as isModelReady is already true, and no callback runs
            // twice.
            readyCallbacks.toList().also { readyCallbacks.clear() }.forEach { it() }
        }
        task.start()
    }

    /**
     * The app's background work: the home's current weather and forecast downloaded periodically
     * for its screen, the location of the device's fixes found by WorkManager, and the server
     * config fetched when due (off the main thread, as its check waits for WorkManager).
     */
    private fun startWork() {
        YoModel.locationManager.geoLocationMonitor.infoDownloader = WorkGeoLocationInfoDownloader()
        LocationMonitor.start()
        // One download is queued for each id in WEATHER_REQUESTS, all of them for the home
        // location.
        for (requestId in WeatherRequest.WEATHER_REQUESTS) {
            WeatherDownloadWorker.enqueueDownload(LocationManager.HOME, requestId, YoServer.CITEM_APP)
        }
        AppEnvironment.workerThreadController.post { RuConfigDownloadWorker.downloadIfDue() }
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
            // readyCallbacks has no lock, so every call must come from the thread that checkThread
            // accepts.
            AppEnvironment.threadController.checkThread()
            if (isModelReady) callback() else readyCallbacks.add(callback)
        }
    }
}
