/*
 * Runs as a WorkManager job that loads location info for coordinates passed in its input data and
 * then refreshes weather for that location. startWork stores the completer and defers to
 * onHostReady until the host model is ready. onHostReady builds a CompositeTask holding a
 * LocationInfoLoadTask; on success, that task's finish listener reports the location to
 * geoLocationMonitor and appends a weather composite with one EmptyTask from findRecentWeather for
 * each of the current and forecast kinds present. When the outer composite finishes,
 * onTaskFinished waits for the model save watcher and turns cancellation, error or success into
 * the work result. The companion methods enqueue, cancel and query the unique work
 * "download-geo-location-info".
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import config.WorkFlags
import core.AppEnvironment
import core.Logger
import core.RsRunnable
import core.AppContext
import landscape.tasks.ErrorLog
import host.Host
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import platform.AppState
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager

class DownloadGeoLocationInfoWorker(appContext: Context, private val workerParams: WorkerParameters): ListenableWorker(appContext, workerParams) {
    /**
     * Shared between onHostReady, which creates it, and onStopped, which cancels it and clears it
     * on the thread controller.
     */
    private var compositeTask: CompositeTask? = null
    /**
     * Assigned in startWork before onHostReady can run; onHostReady and onTaskFinished both
     * complete the future through it.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>
    override fun onStopped() {
        Logger.debug("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancellation is posted to the app thread controller instead of running on the caller's
        // thread; a task that has already finished is only dropped, not cancelled.
        AppEnvironment.threadController.post {
            val d = compositeTask
            if (d != null) {
                if (d.isRunning) {
                    d.cancel()
                }
                compositeTask = null
            }
        }
    }

    fun onHostReady() {
        // Work stopped while waiting for the model starts no tasks at all.
        if (isStopped) {
            Logger.info("onHostReady(), worker already stopped, skipped")
            return
        }

        val data = workerParams.inputData
        // Missing coordinates come back as NaN, which the check below rejects by failing the
        // future with an exception; altitude and accuracy may stay NaN and are passed on
        // unchanged.
        val lat = data.getDouble("latitude", Double.NaN)
        val lon = data.getDouble("longitude", Double.NaN)
        val alt = data.getDouble("altitude", Double.NaN)
        val accuracy = data.getFloat("accuracy", Float.NaN)
        val clientItem = data.getString("clientItem")
        if (lat.isNaN() || lon.isNaN()) {
            completer.setException(RuntimeException("lat or lon is wrong, lat=" + lat + ", lon=" + lon))
            return
        }
        val locationManager = YoModel.locationManager
        // The request takes Float coordinates, while the listener below keeps the original Double
        // values for geoLocationMonitor.
        val request = LocationInfoRequest(lat.toFloat(), lon.toFloat())
        request.isBackground = AppState.isBackground
        request.clientItem = clientItem
        // A missing clientItem is only reported; the load still goes ahead.
        if (clientItem == null) {
            ErrorLog.report(IllegalStateException("clientItem missing"))
        }
        val task = LocationInfoLoadTask(request)
        val compositeTask: CompositeTask = CompositeTask()
        this.compositeTask = compositeTask
        // This finish callback is the one place that completes the future after tasks start; the
        // location listener adds the weather work to this same composite.
        compositeTask.onFinishCallbackFun = { onTaskFinished(compositeTask) }
        compositeTask.add(task)
        task.name = task.name + ", from DownloadGeoLocationInfoWorker"
        task.onFinishCallback = LocationInfoFinishListener(task, locationManager, lat, lon, alt, accuracy, this, compositeTask)
        Logger.debug("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start()
    }


    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            Logger.debug("DownloadGeoLocationInfoWorker.startWork()")
            // Stored before waiting on the model, so the completer exists when HostReadyRunnable
            // calls onHostReady.
            this.completer = completer
            Host.activityHost.whenModelReady(HostReadyRunnable(this)::run)
        }
    }

    /**
     * Returns an EmptyTask that marks the asynchronous weather lookup; it is finished by calling
     * done() from the record callback or from the weather task listener.
     */
    private fun findRecentWeather(request: String): EmptyTask {
        val placeholder = EmptyTask()
        // Started at once so the later callback can call done() on a running task.
        placeholder.start()
        val locationManager = YoModel.locationManager
        locationManager.findGeoTransientWeatherRecord(request) { weatherCacheRecord ->
            if (LocationManager.TRACE_RECENT_WEATHER_SEARCH) {
                Logger.info("DownloadGeoLocationWorker, findBestTransientWeatherRecord(), callback(), request=" + request + ", record: " + if (weatherCacheRecord != null) ("updated=" + weatherCacheRecord.isUpdated()) + ", location=" + weatherCacheRecord.locationId else "null")
            }

            // if have weather record, then succeeded
            if (weatherCacheRecord != null && weatherCacheRecord.isUpdated()) {
                // If the task was cancelled, for example when the worker stopped, done() is
                // skipped.
                if (placeholder.isCancelled) return@findGeoTransientWeatherRecord

                placeholder.done()
                return@findGeoTransientWeatherRecord
            }

            // else, instantly download weather
            Logger.info("request=" + request + ", good weather record not found, instantly update weather")
            // The request is for the "#home" location, with request being "current" or "forecast"
            // as passed by LocationInfoFinishListener.
            val wr = locationManager.createWeatherRequest("#home", request)
            wr.background = true
            wr.clientItem = "geoJob_s"
            // If a load for the same location, request and provider is already running, the task
            // is finished at once without waiting for that load.
            if (WeatherManager.isLoading("#home", request, wr.providerId)) {
                // weather loading already in progress
                placeholder.done()
                return@findGeoTransientWeatherRecord
            }

            val task = WeatherLoadTask(wr)
            task.name = task.name + ", from DownloadGeoLocationInfoWorker"
            // The listener finishes the task whether the weather load fails or succeeds, so a
            // weather error never fails the worker.
            task.onFinishSignal.add(WeatherTaskFinishListener(task, placeholder))
            task.start()
        }
        return placeholder
    }

    private fun onTaskFinished(task: Task) {
        Logger.debug("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        // Completion waits until the save watcher is vacant. A cancelled task maps to
        // setCancelled, a task error to Result.failure() (not retry), and anything else to
        // Result.success().
        YoModel.saveWatcher.whenVacant {
            Logger.debug("DownloadGeoLocationInfoWorker, YoModelSaveWatcher.whenVacant()")
            if (task.isCancelled) {
                completer.setCancelled()
                return@whenVacant
            }
            val error = task.error
            if (error != null) {
                completer.set(Result.failure())
                return@whenVacant
            }
            Logger.debug("DownloadGeoLocationInfoWorker, finish, success")
            completer.set(Result.success())
        }
    }

    private class HostReadyRunnable(private val worker: DownloadGeoLocationInfoWorker): RsRunnable {
        override fun run() {
            worker.onHostReady()
        }
    }


    private class WeatherTaskFinishListener(private val task: WeatherLoadTask, private val placeholder: EmptyTask): EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onWeatherTaskFinish(event as TaskEvent)
        }

        fun onWeatherTaskFinish(e: TaskEvent) {
            Logger.info("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + task.request)

            val error = task.error
            if (error != null) {
                Logger.debug("error=$error")
            }
            // Detaches itself so the listener runs only once for this task.
            task.onFinishSignal.remove(this)
            // Guards against calling done() on a task that has already finished.
            if (!placeholder.isFinished) placeholder.done()
        }
    }

    private class LocationInfoFinishListener(private val task: LocationInfoLoadTask, private val locationManager: LocationManager, private val lat: Double, private val lon: Double, private val alt: Double, private val accuracy: Float, private val worker: DownloadGeoLocationInfoWorker, private val compositeTask: CompositeTask): Task.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            var request = task.request
            var success = task.isSuccess()
            Logger.debug("DownloadGeoLocationInfoWorker.onFinish(), request=" + request + ", isSuccess=" + success)
            val error = task.error
            if (error != null) {
                Logger.debug("error=$error")
            }
            // A cancelled location load adds no weather work; the outcome is left to the outer
            // composite.
            if (task.isCancelled) return

            if (task.isSuccess()) {
                // Success is expected to carry info; if it is null, checkNotNull throws.
                val info = checkNotNull(task.info)
                locationManager.geoLocationMonitor.locationInfoKnown(lat, lon, alt, accuracy, info)

                // start weather download
                val weatherCompositeTask = CompositeTask()
                weatherCompositeTask.name = "geojob.compositeTask.weather"

                val h = Host.itemInfo
                Logger.debug("DownloadGeoLocationInfoWorker.onFinish(), haveHomeItem=" + h.haveHomeItem)
                // Adds at most two weather lookups, one for home and one for forecast; with
                // neither, an empty weather composite is still added.
                if (h.haveHomeItem) {
                    weatherCompositeTask.add(worker.findRecentWeather("current"))
                }
                if (h.haveForecastItem) {
                    weatherCompositeTask.add(worker.findRecentWeather("forecast"))
                }
                compositeTask.add(weatherCompositeTask)
            }
        }

    }

    companion object {
        fun cancelDownload() {
            // Cancels by the unique name used in enqueueDownload; WorkManager then calls onStopped
            // on a running worker.
            WorkManager.getInstance(AppContext.getContext()).cancelUniqueWork("download-geo-location-info")
        }
        fun enqueueDownload(lat: Double, lon: Double, alt: Double, accuracy: Float, clientItem: String?) {
            Logger.info("DownloadGeoLocationInfoWorker.download(), scheduling...")
            val workManager = WorkManager.getInstance(AppContext.getContext())
            val data = Data.Builder()
                .putDouble("latitude", lat)
                .putDouble("longitude", lon)
                .putDouble("altitude", alt)
                .putFloat("accuracy", accuracy)
                .putString("clientItem", clientItem)
                .build()
            // The job runs only with a connected network; retries back off exponentially from 5000
            // ms.
            val networkConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val workRequest = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                .setConstraints(networkConstraints)
                .build()
            // Nothing is enqueued while WorkFlags.enabled is false; REPLACE cancels any pending or
            // running earlier request, so only the latest coordinates are downloaded.
            if (WorkFlags.enabled) {
                workManager.enqueueUniqueWork("download-geo-location-info", ExistingWorkPolicy.REPLACE, workRequest)
            }
        }

        fun isDownloadInProgress(): Boolean {
            val workManager = WorkManager.getInstance(AppContext.getContext())
            val listLiveData = workManager.getWorkInfosForUniqueWork("download-geo-location-info")
            try {
                // get() blocks until WorkManager returns the list; only the first WorkInfo is
                // checked, and an empty list means no download is in progress.
                val list = listLiveData.get()
                val result = list.size != 0 && (list[0].state == WorkInfo.State.ENQUEUED || list[0].state == WorkInfo.State.RUNNING)
                return result
            } catch (e: ExecutionException) {
                // Both failure cases are reported and then fall through to return false.
                ErrorLog.report(e)
            } catch (e: InterruptedException) {
                ErrorLog.report(e)
            }
            return false
        }

    }

}
