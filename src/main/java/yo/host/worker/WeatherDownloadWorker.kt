/*
 * Keeps weather for one location refreshed through periodic WorkManager jobs. enqueueDownload
 * registers a unique periodic request named after the location and request ids, and stores those
 * ids plus a client item as input data. Each run waits until the host model is ready. onHostReady
 * then checks the location info and the cached record: a current record ends the run with success,
 * otherwise loadWeather starts a WeatherLoadTask. When that task finishes, TaskFinishListener
 * defers finishLoad until the save watcher is vacant, and finishLoad completes the future.
 * onStopped cancels the load task through the thread controller.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import config.WorkFlags
import core.AppContext
import core.AppEnvironment
import core.Logger
import core.RsRunnable
import com.google.common.util.concurrent.ListenableFuture
import landscape.tasks.ErrorLog
import host.Host
import java.util.concurrent.TimeUnit
import platform.AppState
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

class WeatherDownloadWorker(appContext: Context, private val params: WorkerParameters) :
    ListenableWorker(
        appContext,
        params
    ) {
    /**
     * Kept only so onStopped can cancel the load; cancelLoadTask clears it.
     */
    private var loadTask: Task? = null
    /**
     * Assigned in runStartWork before waiting for the model, so every later step can complete it.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun onStopped() {
        AppEnvironment.threadController.post {
            cancelLoadTask(this)
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { runStartWork(this, it) }
    }

    // run with host ready
    private fun loadWeather(resolvedId: String, requestId: String, clientItem: String) {
        val request = YoModel.locationManager.createWeatherRequest(resolvedId, requestId)
        Logger.info("WeatherDownloadWorker.loadWeather(), requestId=$requestId, abstractId=${request.abstractId}, clientItem=$clientItem")
        // If the same weather is already loading, the run reports success instead of starting a
        // second load.
        val isLoading = WeatherManager.isLoading(resolvedId, requestId, request.providerId)
        if (isLoading) {
            completer.set(Result.success())
            return
        }

        request.background = AppState.isBackground
        request.clientItem = "${clientItem}_w"
        val record = WeatherManager.getCache().getRecord(request, false)
        var providerId = request.providerId
        // When the request names no provider, the cached record's provider is used for the
        // background-limit check.
        if (providerId == null && record != null) {
            providerId = record.providerId
        }
        // The delay from remote config is applied only when the host service is active and the app
        // is not in the foreground.
        if (YoModel.remoteConfig.isProviderLimitedInBackground(providerId)) {
            val isHostActive = Host.hostService?.isActive == true
            if (isHostActive && !AppState.isInForeground(applicationContext)) {
                val delay = YoModel.remoteConfig.getLongParameter(YoRemoteConfig.LIMIT_BACKGROUND_WEATHER_DELAY_MS)
                request.downloadDelay = delay
            }
        }

        val task = WeatherLoadTask(request)
        loadTask = task
        task.name = "${task.name}, from WeatherJobService"
        // The listener removes itself on the first finish event.
        val taskFinishListener = TaskFinishListener(task, this)
        task.onFinishSignal.add(taskFinishListener)
        task.start()
    }

    fun onHostReady() {
        val inputData = params.inputData
        // The casts throw if a key is absent; enqueueDownload writes all three keys.
        val abstractId = inputData.getString("locationId") as String
        val resolvedId = YoModel.locationManager.resolveId(abstractId)
        Logger.info("WeatherDownloadWorker.onHostReady(), abstractLocationId=$abstractId")
        // Without cached location info the run is logged and cancelled, and no load is attempted.
        if (LocationInfoCache.getOrNull(resolvedId) == null) {
            ErrorLog.putString("locationId", resolvedId)
            ErrorLog.logException(IllegalStateException("Info missing for locationId"))
            completer.setCancelled()
            return
        }

        val requestId = inputData.getString("requestId") as String
        val clientItem = inputData.getString("clientItem") as String
        val locationManager = YoModel.locationManager
        val request = locationManager.createWeatherRequest(abstractId, requestId)

        // For a geolocated home, the record lookup is asynchronous. Both branches apply the same
        // rule: a current record means success, otherwise the weather is loaded.
        if (abstractId == "#home" && locationManager.isHomeGeoLocated) {
            locationManager.findGeoTransientWeatherRecord(requestId) { record ->
                onRecordChecked(this, abstractId, requestId, clientItem, record)
            }

        } else {
            val record = WeatherManager.getCache().getRecord(request, false)
            if (record != null && record.isUpdated()) {
                completer.set(Result.success())
            } else {
                loadWeather(abstractId, requestId, clientItem)
            }
        }

    }

    private fun whenSaveWatcherVacant(task: Task) {
        // finishLoad runs only once the save watcher reports it is vacant, so completion waits for
        // pending saves.
        YoModel.saveWatcher.whenVacant { finishLoad(task, this) }
    }

    /**
     * Adapts onHostReady to RsRunnable for whenModelReady.
     */
    internal class HostReadyRunnable(private val worker: WeatherDownloadWorker) : RsRunnable {
        override fun run() {
            worker.onHostReady()
        }
    }

    internal class TaskFinishListener(
        private val task: WeatherLoadTask,
        private val worker: WeatherDownloadWorker
    ) : EventListener<Any> {
        override fun onEvent(o: Any) {
            onFinish(o as TaskEvent)
        }

        fun onFinish(e: TaskEvent) {
            this.task.onFinishSignal.remove(this)
            // A cancelled task goes no further, so finishLoad is not reached from here.
            if (this.task.isCancelled) {
                return
            }
            onLoadTaskReady(this.worker, this.task)
        }
    }

    companion object {
        /**
         * Example: "#home" and "r1" give "weather_download:#home/r1". The same string is added as
         * a tag.
         */
        fun createUniqueName(resolvedId: String, requestId: String): String {
            return "weather_download:$resolvedId/$requestId"
        }

        fun enqueueDownload(abstractId: String, requestId: String, clientItem: String) {
            // Rejects ids that are empty once stripGn has been applied.
            if (LocationId.stripGn(abstractId) == "") {
                throw IllegalArgumentException("locationId is an empty string")
            }
            val workManager = WorkManager.getInstance(AppContext.getContext())
            val data = Data.Builder()
                .putString("locationId", abstractId)
                .putString("requestId", requestId)
                .putString("clientItem", clientItem)
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // The remote-config value is in minutes, for example 30 × 60000 = 1,800,000 ms.
            // WorkManager raises periodic intervals below its 15-minute minimum to that minimum.
            val intervalMs = YoModel.remoteConfig.getLongParameter(YoRemoteConfig.JOB_CONTROLLER_UPDATE_INTERVAL_MINUTES) * 60000L
            val uniqueName = createUniqueName(abstractId, requestId)
            val work =
                PeriodicWorkRequest.Builder(
                    WeatherDownloadWorker::class.java,
                    intervalMs,
                    TimeUnit.MILLISECONDS
                )
                    .setInputData(data)
                    .addTag("weather_download")
                    .addTag(uniqueName)
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        1000,
                        TimeUnit.MILLISECONDS
                    )
                    .setConstraints(constraints)
                    .build()

            // With KEEP, an existing schedule under the same name stays and the new request,
            // including its input data, is dropped.
            if (WorkFlags.enabled) {
                workManager.enqueueUniquePeriodicWork(
                    uniqueName, ExistingPeriodicWorkPolicy.KEEP, work
                )
            }
        }

        internal fun onLoadTaskReady(worker: WeatherDownloadWorker, task: Task) {
            worker.whenSaveWatcherVacant(task)
        }

        private fun onRecordChecked(
            worker: WeatherDownloadWorker,
            abstractId: String,
            requestId: String,
            clientItem: String,
            record: WeatherCacheRecord?
        ) {
            if (record != null && record.isUpdated()) {
                worker.completer.set(Result.success())
            } else {
                worker.loadWeather(abstractId, requestId, clientItem)
            }
        }

        private fun cancelLoadTask(worker: WeatherDownloadWorker) {
            worker.loadTask?.let {
                if (it.isRunning) {
                    it.cancel()
                }
                worker.loadTask = null
            }
        }

        private fun runStartWork(
            worker: WeatherDownloadWorker,
            completer: CallbackToFutureAdapter.Completer<Result>
        ): Any {
            worker.completer = completer
            // The value from whenModelReady becomes the future's debug tag. onHostReady runs once
            // the model is ready.
            return Host.activityHost.whenModelReady(WeatherDownloadWorker.HostReadyRunnable(worker)::run)
        }

        private fun finishLoad(task: Task, worker: WeatherDownloadWorker) {
            // Checks run in order: cancelled, then error, then success. onDownloadFinished is
            // called only on success, and only when a host service exists.
            if (task.isCancelled)  {
                worker.completer.setCancelled()
                return
            }
            if (task.error != null) {
                worker.completer.set(Result.failure())
                return
            }
            Host.hostService?.onDownloadFinished()
            worker.completer.set(Result.success())
        }
    }
}
