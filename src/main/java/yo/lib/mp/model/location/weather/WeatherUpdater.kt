/*
 * Keeps the cached weather for one location current by deciding, on each trigger, whether to wait,
 * join a running download or start a new one. Enabling subscribes to network, screen-on and
 * server-access events and to a timer, and all of these lead into validate(). validate() loads the
 * cache record asynchronously, then passes it through onCacheRecordLoadFinish, an optional
 * transient-record lookup and validateStep2. Those steps either arm the timer for the time left
 * until the record expires or call sendRequest, whose finish handler updates the retry counter and
 * calls validate() again. State is changed on the AppEnvironment thread, so the public setters
 * post their work there, and nothing is downloaded until both setEnabled(true) and setRequest have
 * run.
 */
package yo.lib.mp.model.location.weather

import core.AppEnvironment
import core.Logger
import core.RsRunnable
import device.ScreenMonitor
import network.NetworkMonitor
import network.ServerAccess
import platform.MpSystem
import landscape.tasks.ErrorLog
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController
import time.TimeUtil
import time.Timer
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask
import rs.lib.mp.task.TaskEvent

/**
 * Used to update the weather for one fixed location.
 * <p>
 * The weather cache record is loaded first, a new weather load task is started
 * only when the cached record is missing, outdated or belongs to another provider or station.
 */
class WeatherUpdater(private val location: Location) {
    /**
     * Background mode flag. It is passed to the request and, for the main geo location,
     * enables the lookup of a better transient weather record.
     */
    @JvmField
    var background: Boolean = false

    /**
     * Number of sent requests, for debug.
     */
    private var debugRequestsCount: Long = 0

    // Below are properties for infinite loop check mechanics

    /**
     * Time when check has started
     */
    private var inifiniteLoopCheckStart: Long = 0

    /**
     * Counts down validate() calls within a 5 second check period.
     * When it is 0, infinite loop is reported.
     */
    private var infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT

    /**
     * Log messages collected during the current check period.
     */
    private var infiniteLoopLog = ""

    /**
     * flag indicating if network connection is up
     */
    private var isConnected = false

    /**
     * Flag indicating that the updater is disposed.
     * Disposed updaters cannot be enabled any more.
     */
    var isDisposed: Boolean = false

    /**
     * Taken from the location; only dispose() checks it, while every other method checks
     * AppEnvironment.threadController.
     */
    private val threadController: ThreadController

    /**
     * Error source of the last failure; each new failure is compared with it so that retryCount
     * restarts from zero when the kind of failure changes.
     */
    private var lastErrorSource: Int = ERROR_SOURCE_NO

    /**
     * we can ignore connection status if we cannot detect it
     */
    private var isConnectionDetectionSupported = true

    private var debugInitTime: Long = 0


    init {
        threadController = location.threadController
        debugInitTime = AppEnvironment.currentTimeMs()
    }

    /**
     * Set enabled state.
     * When weather updater is enabled, it starts connecting to the corresponding weather provider.<br></br>
     * When weather updater is disabled, it stops connecting to the weather provider and does nothing.
     *
     * @param value
     * enabled value to set
     */
    fun setEnabled(value: Boolean) {
        // The change is applied on the AppEnvironment thread, and the disposed flag is read when
        // the runnable runs, so a call processed after dispose() is dropped.
        AppEnvironment.threadController.post(object : RsRunnable {
            override fun run() {
                if (this@WeatherUpdater.isDisposed) return
                setMainEnabled(value)
            }
        })
    }

    /**
     * Set main enabled state.
     */
    private fun setMainEnabled(b: Boolean) {
        AppEnvironment.threadController.checkThread()
        if (TRACE) log("WeatherUpdater.validate(), run()" + ", b=" + b + ", name=" + this.name)
        // Repeating the current state returns early, so the listeners below are never added twice.
        if (this.enabled == b) return
        this.enabled = b
        // The tick listener is attached only if isTimerEnabled is true at enable time; the timer
        // itself is started later by the scheduling steps, not here.
        if (this.enabled && this.isTimerEnabled) {
            this.timer.onTick.add(this.tick)
        } else {
            this.timer.stop()
            // The removal is guarded because the listener was never added if the timer was
            // disabled when the updater was enabled.
            if (this.timer.onTick.hasListeners()) {
                this.timer.onTick.remove(this.tick)
            }
        }
        if (!this.enabled) {
            NetworkMonitor.onChange.remove(this.onConnectionChange)
            ScreenMonitor.onScreenOn.remove(this.onScreenOn)
            ServerAccess.onChange.remove(this.onInternetAccessLockChange)
        } else {
            NetworkMonitor.onChange.add(this.onConnectionChange)
            ScreenMonitor.onScreenOn.add(this.onScreenOn)
            // The connection state is sampled here because change events only report later
            // transitions; without detection support the updater assumes it is online.
            this.isConnected = NetworkMonitor.isConnected()
            if (!this.isConnectionDetectionSupported) {
                this.isConnected = true
            }
            ServerAccess.onChange.add(this.onInternetAccessLockChange)
            // Enabling always triggers a check, which returns at once if no request has been set
            // yet.
            this.validate()
        }
    }

    /**
     * Set weather request. When weather updater is enabled, it uses the given request to connect to the server.
     *
     * @param inputRequest
     * request
     */
    fun setRequest(inputRequest: WeatherRequest) {
        AppEnvironment.threadController.post(object : RsRunnable {
            override fun run() {
                // Counters are reset only when an existing request is replaced by one for a
                // different location, provider or station; the first request and an equal request
                // keep the current retry count and loop window.
                if (this@WeatherUpdater::request.isInitialized) {
                    var same = this@WeatherUpdater.request.abstractId == inputRequest.abstractId
                    same = same && this@WeatherUpdater.request.providerId == inputRequest.providerId && this@WeatherUpdater.request.stationId == inputRequest.stationId
                    if (!same) {
                        // reset infinite loop check mechanics
                        this@WeatherUpdater.retryCount = 0
                        // A request switch causes a burst of validate() calls, so it opens a fresh
                        // loop window with the full budget of 50.
                        this@WeatherUpdater.inifiniteLoopCheckStart = AppEnvironment.currentTimeMs()
                        val l = this@WeatherUpdater.inifiniteLoopCheckStart
                        this@WeatherUpdater.infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
                        if (WeatherUpdater.TRACE) this@WeatherUpdater.log("setRequest(), inifiniteLoopCheckStart=" + TimeUtil.formatTime(l) + ", infiniteLoopCounter=" + infiniteLoopCounter)
                    }
                }
                this@WeatherUpdater.request = inputRequest
                if (WeatherUpdater.TRACE) this@WeatherUpdater.log("WeatherUpdater.setRequest(), main thread" + ", locationId=" + inputRequest.abstractId)
                this@WeatherUpdater.validate()
            }
        })
    }

    /**
     * Executed after the weather load task has finished
     */
    private val onWeatherTaskFinish = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            AppEnvironment.threadController.checkThread()
            if (WeatherUpdater.TRACE) this@WeatherUpdater.log("WeatherUpdater.onWeatherTaskFinish(), name=" + this@WeatherUpdater.name + ", request...\n" + this@WeatherUpdater.request)
            // The listener is detached and the field cleared before validate() runs; otherwise
            // validate() would still see a task in progress and skip starting a new one.
            val task = value.taskTarget as WeatherLoadTask
            task.onFinishSignal.remove(this)

            this@WeatherUpdater.weatherLoadTask = null
            // A cancelled task counts as neither success nor failure, so retryCount and
            // lastErrorSource are left as they are.
            if (task.isCancelled) {
                if (WeatherUpdater.TRACE) this@WeatherUpdater.log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled")
                this@WeatherUpdater.validate()
                return
            }
            val error = task.error
            var errorId: String? = null
            if (error != null) {
                errorId = error.id
                this@WeatherUpdater.log("errorId=" + errorId)
            }
            val errorSource: Int = this@WeatherUpdater.findErrorSource(errorId)
            // Every error counts as a failure except a no-connection error while connection
            // detection works, because connectivity events take over in that case. Example: two
            // LAN errors in a row give retryCount 1 then 2; a following unknown error resets it to
            // 0 and counts 1. A success or a detected no-connection error resets it to 0.
            if (errorSource != WeatherUpdater.ERROR_SOURCE_NO && !(errorSource == WeatherUpdater.ERROR_SOURCE_NO_CONNECTION && this@WeatherUpdater.isConnectionDetectionSupported)) {
                if (this@WeatherUpdater.lastErrorSource != errorSource) this@WeatherUpdater.retryCount = 0
                this@WeatherUpdater.retryCount = this@WeatherUpdater.retryCount + 1
            } else {
                this@WeatherUpdater.retryCount = 0
            }
            this@WeatherUpdater.lastErrorSource = errorSource
            // No re-check is scheduled after a no-connection error, and validate() stopped the
            // timer before the download; the next check comes from a connectivity, screen-on or
            // server-access event.
            if (errorSource == WeatherUpdater.ERROR_SOURCE_NO_CONNECTION) {
                return
            }
            if (WeatherUpdater.TRACE) if (errorSource != WeatherUpdater.ERROR_SOURCE_NO) {
                this@WeatherUpdater.log("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource)
            }
            this@WeatherUpdater.validate()
        }
    }

    /**
     * Each screen-on event triggers a re-check of whether the weather needs refreshing.
     */
    private val onScreenOn: () -> Unit = {
        if (WeatherUpdater.TRACE) log("WeatherUpdater, onScreenOn()")
        this@WeatherUpdater.validate()
    }

    /**
     * Handles 'connection changed' event.
     */
    private val onConnectionChange: () -> Unit = {
        if (!this.isConnectionDetectionSupported) {
            // Without detection support every change event is treated as a reconnect: retries
            // restart from the first interval and a check runs.
            this@WeatherUpdater.retryCount = 0
            if (WeatherUpdater.TRACE) this@WeatherUpdater.log("WeatherUpdater.onConnectivityAction(), not supported")
            this@WeatherUpdater.validate()
        } else if (isConnected != NetworkMonitor.isConnected()) {
            isConnected = NetworkMonitor.isConnected()
            if (isConnected) {
                this@WeatherUpdater.retryCount = 0
            }
            this@WeatherUpdater.log("WeatherUpdater.onConnectivityAction(), end")
            this@WeatherUpdater.validate()
        }
    }

    /**
     * Processes onInternetAccessLockChange signal
     */
    private val onInternetAccessLockChange: () -> Unit = {
            this@WeatherUpdater.log("WeatherUpdater.onInternetAccessLockChange()")
            this@WeatherUpdater.validate()
    }

    /**
     * Set only through setRequest; validate() tests isInitialized before reading it, and the later
     * steps only run after that test has passed.
     */
    private lateinit var request: WeatherRequest

    /**
     * Called by the timer, validates the state again.
     */
    private val tick = object : EventListener<Timer> {
        // Fires when the delay armed by onBestWeatherRecordReady or validateStep2 runs out, so
        // expiry is judged again from the cache instead of downloading directly.
        override fun onEvent(value: Timer) {
            if (WeatherUpdater.TRACE) this@WeatherUpdater.log("WeatherUpdater.tick(), name=" + this@WeatherUpdater.name)
            AppEnvironment.threadController.checkThread()
            this@WeatherUpdater.validate()
        }
    }

    /**
     * Consecutive failures of the same error source; validateStep2 uses it to pick the entry in
     * the retry interval table.
     */
    private var retryCount = 0

    /**
     * Task that is downloading weather for the request
     */
    private var weatherLoadTask: WeatherLoadTask? = null

    /**
     * Created on first use. Every scheduling path sets its delay right before start(), and
     * validate() stops it before deciding again.
     */
    private val timer: Timer by lazy { Timer(1000, 1) }

    /**
     * Free resources, dispose of the object
     */
    fun dispose() {
        // Must be called on the location's thread. The flag is set at once so later setEnabled
        // runnables are ignored, while the shutdown itself runs later on the AppEnvironment
        // thread.
        threadController.checkThread()
        this.isDisposed = true
        AppEnvironment.threadController.runLater(object : RsRunnable {
            override fun run() {
                this@WeatherUpdater.setMainEnabled(false)
                // The running download is not cancelled; the updater only stops listening to it,
                // so its result is not handled here.
                weatherLoadTask?.let{
                    task ->
                    task.onFinishSignal.remove(this@WeatherUpdater.onWeatherTaskFinish)
                    this@WeatherUpdater.weatherLoadTask = null
                }
            }
        })
        if (WeatherUpdater.TRACE) this.log("WeatherUpdater.dispose(), name=" + this.name)
    }

    private fun sendRequest() {
        AppEnvironment.threadController.checkThread()
        if (WeatherUpdater.TRACE) log("WeatherUpdater.sendRequest(), name=" + this.name + ", request...\n" + this@WeatherUpdater.request + ", retryCount=" + retryCount)
        debugRequestsCount++
        request.background = background
        request.clientItem = location.clientItem
        // The field is set before start() so that any validate() triggered while the download runs
        // sees a task in progress and does not start a second one.
        weatherLoadTask = WeatherLoadTask(request!!)
        weatherLoadTask!!.name = weatherLoadTask!!.name.toString() + ", from WeatherUpdater.sendRequest()"
        weatherLoadTask!!.onFinishSignal.add(onWeatherTaskFinish!!)
        weatherLoadTask!!.start()
    }

    /**
     * When false, no tick listener is attached and no timer is started, so refreshes come only
     * from events and download results.
     */
    var isTimerEnabled = true

    /**
     * Finds error source, like [ERROR_SOURCE_LAN] based on the given error id
     */
    private fun findErrorSource(errorId: String?): Int {
        if (errorId == null) {
            return ERROR_SOURCE_NO
        }
        // Example: "java.net.UnknownHostException" maps to LAN, "noConnection" to no-connection,
        // null to no error, and any other id to unknown.
        if (errorId == "java.net.UnknownHostException") {
            return ERROR_SOURCE_LAN
        }
        return if (errorId == "noConnection") ERROR_SOURCE_NO_CONNECTION else ERROR_SOURCE_UNKNOWN
    }


    /**
     * Called when the weather cache record has been loaded.
     */
    internal fun onCacheRecordLoadFinish(taskEvent: TaskEvent) {
        // The record load completes later, so the updater may have been disabled meanwhile.
        if (!enabled) return
        val task = taskEvent.taskTarget as WeatherCacheRecordLoadTask
        val record = task.record
        if (TRACE) log("WeatherUpdater.OnCacheRecordReady(), record.providerId=" + (if (record != null) record.providerId.toString() else "null") + ", request.providerId=" + this@WeatherUpdater.request.providerId)
        // Only a background update of the main geo location looks for a better transient record.
        // The answer arrives through a callback, so this path ends here and continues in
        // onBestWeatherRecordReady.
        if (this.location.isMainGeoLocation && this.background) {
            // for background updates, find out if we have better weather
            val locationManager = this.location.locationManager
            val requestId = this@WeatherUpdater.request.requestId
            if (TRACE) log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")


            locationManager.findGeoTransientWeatherRecord(requestId) {
                itRecord -> onBestWeatherRecordReady(record, itRecord)
            }

            return
        }
        // Without a cached record there is nothing to wait for, so a download starts at once.
        if (record == null) {
            sendRequest()
            return
        }
        // Foreground updates skip the isUpdated and downloadDelay check that background updates
        // get in onBestWeatherRecordReady.
        validateStep2(record)
    }


    private fun onBestWeatherRecordReady(forRecord: WeatherCacheRecord?, bestRecord: WeatherCacheRecord?) {
        // Checked again because the transient lookup completes asynchronously.
        if (!enabled) return
        // The transient record wins only if it exists and reports itself updated; otherwise the
        // location's own cache record, which may be null, is used.
        val bestWeatherRecord: WeatherCacheRecord? = if (bestRecord == null || !bestRecord.isUpdated()) forRecord else bestRecord

        if (bestWeatherRecord == null) {
            this.log("WeatherUpdater, best-record is null")
            this.sendRequest()
            return
        }

        val gmtNow = TimeUtil.nowGmt()
        if (TRACE) this.log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=" + bestWeatherRecord)
        val downloadGmt = bestWeatherRecord!!.downloadTimeAsDate
        // Example: a record downloaded at time T with nextDownloadIntervalSec 1800 expires at T
        // plus 1,800,000 ms.
        var expireGmt = downloadGmt + bestWeatherRecord!!.nextDownloadIntervalSec * 1000L
        var isUpdated = bestWeatherRecord!!.isUpdated()
        if (TRACE) log("updated=" + isUpdated + ", downloadDelay=" + this.request.downloadDelay)
        // downloadDelay is added to a millisecond time, so it counts milliseconds from the
        // download. For example, a downloadDelay of 600000 and a record downloaded 4 minutes ago
        // give an expiry 6 minutes from now, so a record that is not updated is still treated as
        // fresh.
        if (!isUpdated
                && this.request.downloadDelay != 0L && !TimeUtil.isUndefined(downloadGmt)) {
            expireGmt = downloadGmt + this.request.downloadDelay
            if (gmtNow < expireGmt) {
                this.log("WeatherUpdater, updated is true because of downloadDelay")
                isUpdated = true
            }
        }
        if (isUpdated) {
            if (downloadGmt == 0L) {
                throw IllegalStateException("downloadGmt is NaN")
            }
            // The delay until expiry is in milliseconds; for the T plus 1800 s example checked at
            // T plus 1000 s, it is 800,000 ms.
            var delay = expireGmt - gmtNow
            this.log(
                    "WeatherUpdate, Deferring because bestWeatherRecord is updated" +
                            ", delay=" + delay / 1000 + " sec" +
                            ", bestWeatherRecord.locationId=" + bestWeatherRecord.locationId
            )
            // A negative delay is logged and replaced by 5 minutes.
            if (delay.toDouble() < 0) {
                ErrorLog.putLong("delay", delay)
                ErrorLog.putString("gmtNow", TimeUtil.formatTime(gmtNow))
                ErrorLog.putString("downloadGmt", TimeUtil.formatTime(downloadGmt))
                ErrorLog.putString("nextDownloadGmt", TimeUtil.formatTime(expireGmt))
                ErrorLog.putLong("bestWeatherRecord.getExpireAgeSec()", bestWeatherRecord!!.outdatedAgeSec.toLong())
                ErrorLog.logException(IllegalStateException("WeatherUpdater, delay < 0"))
                // Five minutes is 300,000 ms; the context values above are stored first so that
                // the logged exception carries them.
                delay = (5 * 60 * 1000).toLong()
            }
            // If the timer is disabled, the deferral is dropped and only events wake the updater.
            if (this.isTimerEnabled) {
                timer.delay = delay
                this.timer.start()
            }
            return
        }
        // A record that is neither updated nor within downloadDelay goes through the full expiry
        // and retry check.
        validateStep2(bestWeatherRecord)


    }


    /**
     * Log message. For debug.
     *
     * @param text
     */
    private fun log(text: String) {
        Logger.info(text)

        // for debug
        val ms = TimeUtil.nowGmt()
        // Each message is also appended, with a millisecond timestamp, to infiniteLoopLog.
        // validate() clears this log at each new window and attaches it to the report when the
        // loop limit is hit.
        val debugText = TimeUtil.formatTime(ms) + "." + ms % 1000 + " " + text + "\n"
        infiniteLoopLog += debugText
    }

    /**
     * Will validate state of requests, check if everything is as it should be like and corrects any mistakes.
     */
    private fun validate() {
        if (!enabled) {
            return
        }
        AppEnvironment.threadController.checkThread()

        // infinite loop debug mechanics
        val ms = AppEnvironment.currentTimeMs()
        // A new window starts after more than 5000 ms, or when the clock has moved backwards;
        // otherwise each call uses one unit of the 50-call budget.
        if (ms - inifiniteLoopCheckStart > 5000 || ms - inifiniteLoopCheckStart < 0) {
            // the check period is over, start a new one
            if (TRACE) log("infiniteLoopCheckStart reset, name=" + name)
            inifiniteLoopCheckStart = ms
            infiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT
            infiniteLoopLog = ""
        } else {
            infiniteLoopCounter--
            val infiniteLoopCounter = infiniteLoopCounter
            if (TRACE) log("c=" + infiniteLoopCounter + ", inifiniteLoopCheckStart=" + TimeUtil.formatTime(inifiniteLoopCheckStart) + ", ms=" + ms)
            // The first call opens the window at 50, so the 51st validate() inside the same 5
            // seconds brings the counter to exactly 0 and is reported. Later calls push it below
            // zero and are not reported again.
            if (infiniteLoopCounter == 0) {
                ErrorLog.putString("name", name)
                ErrorLog.putString("request", request.toString() + "")
                ErrorLog.putString("inifiniteLoopCheckStart", TimeUtil.formatTime(inifiniteLoopCheckStart))
                ErrorLog.putLong("ms", ms)
                var loopLog = infiniteLoopLog
                // Example: a 3000-character log keeps its last 1018 characters, from index 1982,
                // with "[cut]" in front.
                if (loopLog.length > 1018) {
                    val start = 0.coerceAtLeast(loopLog.length - 1018)
                    loopLog = "[cut]" + loopLog.substring(start, start + 1018)
                }
                ErrorLog.putString("loopLog", loopLog)
                // Only Android above API level 25 turns this into a crash; elsewhere the values
                // are recorded and validation goes on.
                if (MpSystem.isAndroid() && MpSystem.getApiLevel() > 25) {
                    throw IllegalStateException("Infinite loop")
                }
            }
        }
        if (TRACE) log("WeatherUpdater.validate(), name=" + this.name + ", running=" + this.enabled + ", name=" + this.name + ", weatherLoadTask=" + this@WeatherUpdater.weatherLoadTask)
        if (!this.enabled) {
            if (TRACE) log("skip a")
            return
        }

        // These exits happen before the timer is stopped, so a tick armed earlier stays armed. The
        // subscribed events call validate() again when the lock or the connection changes, and
        // setRequest calls it when a request arrives.
        if (ServerAccess.isLocked) return
        if (!isConnected) return
        if (!this::request.isInitialized) return
        if (TRACE) log("validate(), request...\n" + this@WeatherUpdater.request)
        val locationId = this@WeatherUpdater.request.abstractId
        // Any pending tick is cancelled because the steps below decide again and rearm the timer
        // if they still need to wait.
        this.timer.stop()

        // make sure we have only one weather load task running at a time for this updater
        if (this.weatherLoadTask != null) {
            if (TRACE) log("skip d")
            return
        }
        // Another component may already be downloading for the same location, request and
        // provider; attaching to that task avoids a duplicate download.
        var task: WeatherLoadTask? = WeatherManager.findWeatherTask(
                locationId, this@WeatherUpdater.request.requestId, this@WeatherUpdater.request.providerId)
        if (task != null) {
            if (task.isFinished) {
                throw IllegalStateException("Task is already finished")
            }
            // Removing first keeps the listener from being registered twice on a shared task.
            task.onFinishSignal.remove(this.onWeatherTaskFinish)
            task.onFinishSignal.add(this.onWeatherTaskFinish)
            this.weatherLoadTask = task
            if (TRACE) log("skip e")
            return
        }

        // Each pass that gets here reloads the cache record. Its callback continues in
        // onCacheRecordLoadFinish, possibly after the updater has been disabled.
        val recordLoadTask = WeatherCacheRecordLoadTask(this@WeatherUpdater.request)

        recordLoadTask.onFinishCallbackFun = { event -> this.onCacheRecordLoadFinish(event) }


        recordLoadTask.start()
    }

    /**
     * Validate step two
     * @param bestWeatherRecord
     */
    private fun validateStep2(bestWeatherRecord: WeatherCacheRecord?) {
        // check if local cache record is still valid

        // check if current weather has expired
        val gmtNow = TimeUtil.nowGmt()
        if (TRACE) log("record.getDownloadTime()=" + bestWeatherRecord!!.getDownloadTime())
        // Reset on each pass; only the branches below that must bypass a mismatched or expired
        // cache set it to true before sendRequest.
        this@WeatherUpdater.request.ignoreLocalCache = false
        // A record without a download time must also have no error.
        if (bestWeatherRecord!!.getDownloadTime() == null) {
            val error = bestWeatherRecord!!.error
            if (error != null) {
                ErrorLog.putString("error", error.toString() + "")
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }
        var downloadTime: Long = 0
        val nextDownloadGmt: Long

        if (bestWeatherRecord!!.getDownloadTime() != null) {
            val nextDownloadIntervalSec = bestWeatherRecord!!.nextDownloadIntervalSec
            val cacheProviderId = bestWeatherRecord!!.providerId
            val cacheStationId = bestWeatherRecord!!.stationId
            // A record from a different provider or station than the one the request resolves to
            // cannot be used, so a fresh download is forced past the local cache.
            if (cacheProviderId != this@WeatherUpdater.request.resolveProviderId() || cacheStationId != this@WeatherUpdater.request.stationId) {
                if (TRACE) log("before sendRequest()" + ", cacheProviderId=" + cacheProviderId + ", request.providerId=" + this@WeatherUpdater.request.providerId + ", cacheStationId=" + cacheStationId + ", request.stationId=" + this@WeatherUpdater.request.stationId)
                this@WeatherUpdater.request.ignoreLocalCache = true
                sendRequest()
                return
            }
            downloadTime = bestWeatherRecord!!.downloadTimeAsDate
            // A zero download time is replaced by now, which makes the retry wait start from this
            // moment.
            if (downloadTime == 0L) {
                downloadTime = TimeUtil.nowGmt()
            }
            val error = bestWeatherRecord!!.error
            if (error != null) {
                val errorSource: Int = findErrorSource(error.id)
                // A new kind of error restarts the retry sequence from the first interval.
                if (this.lastErrorSource != errorSource) {
                    this.retryCount = 0
                    this.lastErrorSource = errorSource
                }
                // LAN errors use their own short table; all other errors use serverRetryIntervals,
                // which must hold at least one entry because index 0 is always read.
                var retryIntervals = serverRetryIntervals
                if (errorSource == ERROR_SOURCE_LAN) {
                    retryIntervals = WeatherUpdater.LAN_RETRY_INTERVALS
                }
                var nextRetryIntervalSec: Int
                // The index is retryCount minus one, clamped to the last entry. With the default
                // server table, retryCount 0 or 1 gives 5 s, 3 gives 60 s and 9 gives 1800 s; with
                // the LAN table, retryCount 10 gives 300 s.
                nextRetryIntervalSec = if (this.retryCount == 0) {
                    retryIntervals!!.get(0)
                } else {
                    var index = this.retryCount - 1
                    if (index > retryIntervals!!.size - 1) index = retryIntervals!!.size - 1
                    retryIntervals!!.get(index)
                }
                // The wait is counted from the failed download's time, so if that attempt is older
                // than the interval, the delay below is negative and a request goes out at once.
                nextDownloadGmt = downloadTime + nextRetryIntervalSec * 1000L
            } else {
                // A download time in the future cannot be used for scheduling, so the record is
                // refreshed right away.
                if (downloadTime > gmtNow) {
                    this@WeatherUpdater.request.ignoreLocalCache = true
                    sendRequest()
                    return
                }
                // Example: a record downloaded at T with nextDownloadIntervalSec 3600 gives a next
                // download at T plus 3,600,000 ms.
                nextDownloadGmt = downloadTime + nextDownloadIntervalSec * 1000L
            }
        } else {
            nextDownloadGmt = 0
        }
        // Zero here means the record had no download time, so it is downloaded right away.
        if (nextDownloadGmt == 0L) {
            if (TRACE) log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            sendRequest()
            return
        }
        val httpCacheAgeSec = 0
        val delay = nextDownloadGmt - gmtNow
        if (TRACE) log("WeatherUpdater.validate(), name=" + this.name + ", delay=" + delay / 1000 / 60 + " min" +
                        ", delay=" + delay +
                        ", nextDownloadGmt=" + TimeUtil.formatTime(nextDownloadGmt) +
                        ", gmt=" + TimeUtil.formatTime(TimeUtil.nowGmt()) +
                        ", downloadTime=" + TimeUtil.formatTime(downloadTime) +
                        ", downloadTimeText=" + bestWeatherRecord!!.getDownloadTime() +
                        ", httpCacheAgeSec=" + httpCacheAgeSec)
        // A positive delay arms the timer; for example, a next download at T plus 3600 s checked
        // at T plus 3000 s waits 600,000 ms. A zero or negative delay downloads now, skipping the
        // local cache that has just been judged expired.
        if (delay > 0) {
            if (isTimerEnabled) {
                timer.delay = delay
                this.timer.start()
            }
        } else {
            if (TRACE) log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay)
            this@WeatherUpdater.request.ignoreLocalCache = true
            sendRequest()
        }
    }

    /**
     * Switching detection off treats the device as online, and switching it on samples the
     * monitor. No check is triggered here, so the new state takes effect at the next validate().
     */
    fun setConnectionDetectionSupported(b: Boolean) {
        AppEnvironment.threadController.checkThread()
        if (this.isConnectionDetectionSupported == b) return
        this.isConnectionDetectionSupported = b
        isConnected = if (b) NetworkMonitor.isConnected() else true
    }

    companion object {
        @JvmField
        var TRACE = false
        /**
         * Error source codes returned by findErrorSource; ERROR_SOURCE_NO means no error.
         */
        private val ERROR_SOURCE_UNKNOWN = 0
        private val ERROR_SOURCE_LAN = 1
        private val ERROR_SOURCE_NO_CONNECTION = 2
        private val ERROR_SOURCE_NO = -1

        /**
         * when this counter is used up, we assume that infinite loop has happened
         */
        private val INFINITE_LOOP_CHECK_COUNT = 50

        /**
         * length of a loop check period, in seconds
         */
        private val INFINITE_LOOP_CHECK_SECONDS = 5
        /**
         * Intervals in seconds for host-resolution failures, from 1 s up to 5 minutes.
         */
        private val LAN_RETRY_INTERVALS = intArrayOf(1, 1, 5, 10, 20, 60, 5 * 60)
        /**
         * Default retry intervals in seconds for other errors, from 5 s up to 30 minutes.
         */
        private val DEFAULT_SERVER_RETRY_INTERVALS = intArrayOf(5, 10, 60, 5 * 60, 15 * 60, 30 * 60)
        /**
         * Publicly writable interval tables in seconds, in the same format as the retry tables
         * above.
         */
        @JvmField
        var LONG_CURRENT_RETRY_INTERVALS = intArrayOf(5 * 60, 10 * 60, 15 * 60, 30 * 60)
        @JvmField
        var LONG_FORECAST_RETRY_INTERVALS = intArrayOf(10 * 60, 20 * 60, 40 * 60)
    }

    /**
     * Sets intervals between server retries, in seconds
     * @param v
     */
    fun setServerRetryIntervals(v: IntArray) {
        // The new table applies at the next error-driven scheduling in validateStep2. retryCount
        // is not reset, so it indexes straight into the new table.
        AppEnvironment.threadController.checkThread()
        this.serverRetryIntervals = v
    }

    /**
     * intervals between server retrying, in seconds
     */
    private var serverRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS


    /**
     * Reports the state applied on the AppEnvironment thread, which lags behind setEnabled because
     * that call is posted.
     */
    fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * set a name for easier debugging

     */
    var name: String? = null

    /**
     * Flag indicating if weatherUpdater is now active.
     */
    private var enabled = false

}
