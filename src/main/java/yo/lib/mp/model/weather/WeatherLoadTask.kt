/*
 * Loads weather for one request, either by riding along with an equal task that is already running
 * or by checking the local cache and downloading only when the cached record is not good enough.
 * doStart first tries attachToPendingTask, then reads a geo-transient or cached record and hands
 * it to onCacheRecordReady, which may finish at once or call downloadWeather. Progress and finish
 * events from the pending or download task are relayed to this task, and an optional timer fails
 * it when time runs out. doFinish removes every listener and uses pendingTask to pick which
 * cleanup applies.
 */
package yo.lib.mp.model.weather

import core.AppEnvironment
import core.Logger
import landscape.tasks.ErrorLog
import i18n.translate
import network.NetworkMonitor
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import time.TimeUtil
import time.Timer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask

class WeatherLoadTask(val request: WeatherRequest) : Task() {
    private var downloadTask: WeatherDownloadTask? = null
    private var pendingTask: WeatherLoadTask? = null
    var record: WeatherCacheRecord? = null
    /**
     * Zero means no timeout, so the timer is only started when this is non-zero.
     */
    var timeoutMs: Long = DEFAULT_TIMEOUT
        set(value) {
            log("setTimeoutMs($value)")
            field = value
        }
    /**
     * The lazy block runs once, so the timer uses whatever timeoutMs holds at first use. doFinish
     * also touches it, which builds the timer even when no timeout was ever started.
     */
    private val timeoutTimer: Timer by lazy {
        val result = Timer(timeoutMs, 1)
        result.onTick.add(onTimeout)
        result
    }

    init {
        threadController = AppEnvironment.threadController
        name = "WeatherLoadTask, request=" + request.requestId
        label = translate("Updating weather")
        val clientItem = request.clientItem
        // A missing clientItem is only reported to ErrorLog, and construction carries on.
        if (clientItem == null) {
            val errorLog = ErrorLog
            errorLog.putString("request", "" + request)
            errorLog.logException(IllegalStateException("clientItem missing"))
        }
    }

    private val onPendingLoadProgress = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val event = value as TaskEvent
            progress(event.units, event.totalUnits)
        }
    }

    /**
     * Mirrors the pending task's outcome: if it was cancelled, this task cancels itself while
     * still running; if it failed, it finishes with the same error; otherwise it completes.
     */
    private val onPendingLoadFinish = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            val pendingTask = checkNotNull(this@WeatherLoadTask.pendingTask)
            if (pendingTask.isCancelled) {
                if (isRunning) {
                    cancel()
                }
                return
            }
            val err = pendingTask.error
            if (err != null) {
                errorFinish(err)
                return
            }
            done()
        }
    }

    fun getDownloadTask(): WeatherDownloadTask? {
        return downloadTask
    }

    private fun loadCacheRecord() {
        val task = WeatherCacheRecordLoadTask(request)
        // The cache result is dropped if this task was cancelled while the record was loading.
        task.onFinishCallbackFun = f@{
            if (isCancelled) return@f
            onCacheRecordReady(task.record)
        }
        task.start()
    }

    /**
     * Looks for a running task with the same abstractId, requestId and providerId. If this request
     * ignores the local cache but the found task does not, the found task is cancelled and false
     * is returned, so this task loads on its own. Otherwise it subscribes, starts the timeout
     * timer if one is set, and returns true.
     */
    private fun attachToPendingTask(): Boolean {
        val sameTask: WeatherLoadTask? = WeatherManager.findWeatherTask(request.abstractId, request.requestId, request.providerId)
        if (sameTask != null) {
            log("doStart: found a pending task " + sameTask)
            if (request.ignoreLocalCache && !sameTask.request.ignoreLocalCache) {
                sameTask.cancel()
                log("doStart: cancelling a pending task")
            } else {
                if (timeoutMs != 0L) {
                    startTimeoutTimer()
                }
                pendingTask = sameTask
                sameTask.onProgressSignal.add(onPendingLoadProgress)
                sameTask.onFinishSignal.add(onPendingLoadFinish)
                log("doStart: waiting for pending task to finish")
                return true
            }
        }
        return false
    }

    /**
     * A local-cache-only request finishes with whatever record it got, even null. Only this branch
     * assigns record.
     */
    private fun onCacheRecordReady(record: WeatherCacheRecord?) {
        log("onCacheRecordReady: record=$record")
        if (request.isLocalCacheOnly) {
            this.record = record
            done()
            return
        }
        if (record != null) {
            var updated = record.isUpdated(request.localCacheExpiresMs)
            // With downloadDelay, a stale record still counts as fresh for a while. Example:
            // downloaded at time T, delay 60000, now T+30000, so updated is true.
            if (!updated && request.downloadDelay != 0L) {
                val downloadTime = record.downloadTimeAsDate
                if (!TimeUtil.isUndefined(downloadTime)) {
                    val downloadPostpone = downloadTime + request.downloadDelay
                    if (TimeUtil.nowGmt() < downloadPostpone) {
                        updated = true
                        log("onCacheRecordReady: updated is true because of downloadDelay")
                    }
                }
            }
            // A manual request finishes without downloading when the record was downloaded under
            // 5000 ms ago, even if it has an error or the cache should be ignored.
            if (request.manual) {
                val dltime = record.downloadTimeAsDate
                val time = TimeUtil.nowGmt()
                if (time - dltime < 5000) {
                    //just downloaded from server
                    done()
                    return
                }
            }
            if (updated && record.error == null && !request.ignoreLocalCache) {
                done()
                return
            }
        }
        // This point is reached with no record, a stale or failed record, or ignoreLocalCache set,
        // so going offline here is an error.
        if (!NetworkMonitor.isConnected()) {
            errorFinish(RsError("noConnection", "No connection"))
            return
        }
        log("before downloadWeather(), localCacheExpiresMs=${request.localCacheExpiresMs}, record=$record, error=${record?.error}, gmtNow=${TimeUtil.nowGmt()}")
        downloadWeather()
    }

    private fun startTimeoutTimer() {
        // Callers check for zero first, so this only guards misuse.
        if (timeoutMs == 0L) throw RuntimeException("myTimeoutMs is 0")
        timeoutTimer.reset()
        timeoutTimer.start()
    }

    private val onWeatherDownloadProgress = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            if (isCancelled) return
            val event = value as TaskEvent
            progress(event.units, event.totalUnits)
        }
    }

    private val onWeatherDownloadFinish = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // The error is checked before isCancelled, so a failed download is reported as an
            // error before any cancellation is considered.
            var task = value.taskTarget as WeatherDownloadTask
            val err = task.error
            Logger.info("onWeatherDownloadFinish: success=" + task.isSuccess() + ", url=" + task.url)
            if (err != null) {
                errorFinish(err)
                return
            }
            if (isCancelled) return
            done()
        }
    }

    private val onTimeout = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            log("onTimeout:")
            // A timer tick after the task stopped running is ignored.
            if (!isRunning) return
            val e = RsError("error", translate("Update error"))
            e.details = "Timeout expired, ms=" + timeoutMs
            errorFinish(e)
        }
    }

    override fun doStart() {
        log("doStart: " + request)
        AppEnvironment.threadController.pollMessages()
        // Local-cache-only requests never attach to another task. Only tasks that do not attach
        // are registered through handleWeatherTaskLaunch, which matches doFinish calling
        // handleWeatherTaskFinish only when pendingTask is null.
        if (request.isLocalCacheOnly == false && attachToPendingTask()) return
        log("doStart: starting cache record load task")
        WeatherManager.handleWeatherTaskLaunch(this)
        val locationManager = YoModel.locationManager
        // For a geolocated home location, a transient geo record is tried first, and the normal
        // cache is used only when none is found.
        if (request.isHome && locationManager.isHomeGeoLocated) {
            locationManager.findGeoTransientWeatherRecord(request.requestId) { geoRecord ->
                if (!isRunning) return@findGeoTransientWeatherRecord
                if (geoRecord != null) {
                    onCacheRecordReady(geoRecord)
                } else {
                    loadCacheRecord()
                }
            }
        } else {
            loadCacheRecord()
        }
    }

    private fun downloadWeather() {
        Logger.info("WeatherLoadTask.downloadWeather(), request=$request")
        if (timeoutMs != 0L) {
            startTimeoutTimer()
        }
        val downloadTask = WeatherDownloadTask(request)
        downloadTask.name = "WeatherDownloadTask from WeatherLoadTask, requestId=" + request.requestId
        downloadTask.onProgressSignal.add(onWeatherDownloadProgress)
        downloadTask.onFinishSignal.add(onWeatherDownloadFinish)
        this.downloadTask = downloadTask
        downloadTask.start()
    }

    override fun log(message: String) {
        Logger.info("WeatherLoadTask, ${request.requestId}, ${request.clientItem}, $message")
    }

    override fun toString(): String {
        return "[WeatherLoadTask] ${request}, uin=$uin"
    }

    /**
     * Listeners are removed before an unfinished download is cancelled, so its own finish event
     * cannot call back into this task.
     */
    override fun doFinish(e: TaskEvent) {
        log("doFinish")
        val downloadTask = this.downloadTask
        if (downloadTask != null) {
            downloadTask.onProgressSignal.remove(onWeatherDownloadProgress)
            downloadTask.onFinishSignal.remove(onWeatherDownloadFinish)
            if (!downloadTask.isFinished) {
                downloadTask.cancel()
            }
        }
        timeoutTimer.onTick.remove(onTimeout)
        timeoutTimer.stop()
        if (pendingTask != null) {
            pendingTask!!.onProgressSignal.remove(onPendingLoadProgress)
            pendingTask!!.onFinishSignal.remove(onPendingLoadFinish)
            pendingTask = null

        } else {
            WeatherManager.handleWeatherTaskFinish(e)

        }
        this.downloadTask = null
    }

    /**
     * Returns false only when neither ignore flag is set and the cache holds a record that is
     * updated within localCacheExpiresMs and has no error. Example: a fresh record that carries an
     * error still makes the task needed.
     */
    override fun doNeed(): Boolean {
        if (request.ignoreLocalCache) {
            return true
        }
        if (request.isLocalCacheOnly) {
            return true
        }
        val record = WeatherManager.getCache().getRecord(request, false)
        if (record == null) {
            return true
        }
        // Not needed when the record is up to date and has no error
        return !(record.isUpdated(request.localCacheExpiresMs) && record.error == null)
    }

    /**
     * record is cleared after finishing, so it must be read in finish handlers.
     */
    override fun doAfterFinish() {
        record = null
    }

    companion object {
        /**
         * Value that means 'no timeout'.
         */
        private val DEFAULT_TIMEOUT: Long = 0
    }
}
