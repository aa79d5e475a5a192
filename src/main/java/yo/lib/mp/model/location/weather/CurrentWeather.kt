/*
 * Keeps the current-moment weather for one Location: it loads the main cache record, applies it to
 * a MomentWeather, tracks when that data goes stale and dispatches onChange so listeners can
 * redraw. Listeners on WeatherManager are attached on the app thread after construction. A
 * provider change, a cache change for this location's "current" request, or a location change
 * reloads the record through UpdateFromCacheTask, whose finish hands it to mainCacheRecordReady on
 * the location thread. Manager load tasks that match this location and its selected provider are
 * re-announced through onNewTask, and dispose must be called to stop the timer and detach every
 * listener.
 */
package yo.lib.mp.model.location.weather

import core.AppEnvironment
import core.Logger

import kotlinx.serialization.json.JsonObject

import time.TimeUtil
import time.Timer

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Signal
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NewTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.part.WeatherLink

class CurrentWeather(private val location: Location) {
    /**
     * Taken from the location in init; it guards the expired flag, isAutoUpdate and dispose, while
     * most other methods check AppEnvironment.threadController instead.
     */
    private val threadController: ThreadController
    @JvmField
    var downloadGmt: Long = 0
    /**
     * Put into every request createRequest builds; setDownloadDelay changes it and pushes a
     * rebuilt request to the updater.
     */
    private var downloadDelay: Long = 0
    /**
     * Holds the in-flight cache load; loadCacheRecord cancels the previous one before replacing
     * it, and the finish callback clears the reference.
     */
    private var cacheLoadTask: UpdateFromCacheTask? = null
    val autoUpdater: WeatherUpdater
    /**
     * One-shot timer whose tick sets expired to true; updateExpired sets its delay from the data
     * age.
     */
    private val expirationTimer = Timer(1000, 1)
    @JvmField
    var presentationSafeExpirationAge = false
    private var isDisposed: Boolean = false

    private val tickExpired = object : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            setExpired(true)
        }
    }

    private val onWeatherLoadTaskLaunch = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            weatherLoadTaskLaunch(value)
        }
    }

    private val onCacheWeatherChange = object : EventListener<WeatherCache.WeatherCacheChangeEvent> {
        override fun onEvent(value: WeatherCache.WeatherCacheChangeEvent) {
            Logger.info("CurrentWeather.onCacheWeatherChange(), clientItem=${location.clientItem}, resolvedId=${location.mainResolvedId}")
            weatherCacheChange(value)
        }
    }

    private val onWeatherManagerChange = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            globalProviderChange()
        }
    }

    /**
     * Dispatched with a "change" DataEvent when the expired flag flips and after every posted
     * cache-record update.
     */
    @JvmField
    var onChange = Signal<DataEvent<Any>>()

    /**
     * Listen to this event to handle my task launch
     */
    @JvmField
    var onNewTask = Signal<NewTask>()
    @JvmField
    var weather: MomentWeather = MomentWeather()

    var weatherLink: WeatherLink = WeatherLink()
        private set

    val updateTime: Long
        get() = weather.updateTime.value

    /**
     * Have data flag
     */
    fun have(): Boolean {
        return weather.have
    }

    fun isExpired(): Boolean {
        threadController.checkThread()
        return isExpired
    }

    /**
     * Sets expired flag and dispatches onChange when it changes.
     */
    fun setExpired(value: Boolean) {
        threadController.checkThread()
        // Only a real change dispatches, so repeated calls with the same value stay silent.
        if (this.isExpired == value) return
        this.isExpired = value
        this.onChange.dispatch(DataEvent("change", Any()))
    }

    private var isExpired = false;

    init {
        this.threadController = location.threadController

        this.expirationTimer.onTick.add(this.tickExpired)
        autoUpdater = WeatherUpdater(location)
        autoUpdater.name = "current/${location.name}"

        // Registration is posted, so the listeners attach only after the constructor returns;
        // dispose removes them the same way.
        AppEnvironment.threadController.post {
            WeatherManager.onNewTask.add(this.onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.add(this.onCacheWeatherChange)
            WeatherManager.onChange.add(this.onWeatherManagerChange)
        }
    }

    private fun globalProviderChange() {
        AppEnvironment.threadController.checkThread()
        // Without a main id createRequest would throw, so the provider change is ignored.
        if (location.mainId == null) return

        val request = createRequest()
        loadCacheRecord()
        // Unlike locationChange and setMainProviderId, a provider change also starts a non-manual
        // network load right away.
        loadWeatherTask(false, -1, false).start()
        autoUpdater.setRequest(request)
    }

    /**
     * Reload main cache record
     */
    private fun loadCacheRecord() {
        var location = this.location!!.mainInfo
        Logger.info("CurrentWeather.loadCacheRecord(), location=${location?.formatTitle()}, clientItem=${this.location!!.clientItem}")
        AppEnvironment.threadController.checkThread()
        val t = UpdateFromCacheTask(this)
        t.onFinishCallbackFun = { this.cacheLoadTask = null }
        // Cancelling first keeps only the newest load referenced when changes arrive in quick
        // succession.
        this.cacheLoadTask?.cancel()
        this.cacheLoadTask = t
        t.start()
    }

    private fun mainCacheRecordReady(record: CurrentWeatherRecord?) {
        Logger.info("CurrentWeather, clientItem=${this.location!!.clientItem}, record.locationId=${record?.locationId}, record.weather.have=${record?.weather?.have}");

        // The alert report is passed on at once, even when null, before the posted weather update
        // runs.
        this.location!!.weather.mainAlertReportReady(record?.alertReport)
        this.threadController.post {
            // Guards against dispose having run between the post and its execution.
            if (this.isDisposed) return@post

            // A null record clears the weather but leaves downloadGmt and the expiry timer as they
            // were; onChange still fires.
            if (record == null) {
                this.weather.clear()
            } else {
                val momentWeather = record.weather
                this.lastResponseProviderId = momentWeather.providerId
                this.weather.setContent(momentWeather!!)
                if (record.error != null) {
                    this.weather.setError(record.error!!)

                }
                this.weather.apply()
                this.weatherLink = momentWeather.link!!;
                this.downloadGmt = record.downloadTimeAsDate
                updateExpired()
            }

            Logger.info("CurrentWeather.mainCacheRecordReady(), weather updated, location=${this.location.id}")
            val e = DataEvent("change", Any())
            this.onChange.dispatch(e)
        }
    }

    private fun updateExpired() {
        threadController.checkThread()
        this.setExpired(false)

        this.expirationTimer.stop()
        val t = this.weather.updateTime.value
        if (TimeUtil.isUndefined(t)) return
        // Example: data updated two hours ago gives ageSec 7200.
        val ageSec = ((TimeUtil.nowGmt() - t) / 1000f).toLong()

        if (ageSec < 0) {
            // time went back. Unexpire weather
            return
        }

        var expirationAge: Long = if (this.presentationSafeExpirationAge) PRESENTATION_SAFE_EXPIRATION_AGE_SEC else DEFAULT_EXPIRATION_AGE_SEC


        val info = this.location.info
        val stationInfo = info?.stationInfo
        // Personal weather stations get the shortest limit, 4800 s, whatever
        // presentationSafeExpirationAge says.
        if (stationInfo?.isPws == true) {
            expirationAge = PWS_EXPIRATION_AGE_SEC
        }
        // Example: default 10800 - 7200 = 3600 s left; with a station, 4800 - 7200 = -2400, so the
        // data is expired at once.
        val checkAt = expirationAge - ageSec

        val checkAtMs = checkAt * 1000

        if (checkAtMs < 0) {
            setExpired(true);
            return;
        }

        // The extra second makes the tick land just after the age limit has passed: 3600 s left
        // gives a delay of 3601000 ms.
        this.expirationTimer.delay = checkAtMs + 1000
        this.expirationTimer.repeatCount = 1
        this.expirationTimer.start()
    }

    private fun weatherCacheChange(e: Event) {
        AppEnvironment.threadController.checkThread()
        val e2 = e as WeatherCache.WeatherCacheChangeEvent
        val requestId = e2.requestId
        if (isDisposed) return
        if (this.location!!.mainId == null) return

        val resolvedId = this.location!!.mainResolvedId
        // The lookup answers through a callback; the change counts as ours when it is a "current"
        // request for either the resolved id or the transient geo record's location id.
        YoModel.locationManager.findGeoTransientWeatherRecord("current") { transientRecord: WeatherCacheRecord? ->
            val isMyRequest = ("current" == requestId) && (resolvedId == e2.resolvedId || transientRecord?.locationId == e2.resolvedId)
            Logger.info("CurrentWeather.weatherChange(), isMyRequest=" + isMyRequest
                    + ", resolvedId=" + resolvedId
                    + ", e.resolvedId=" + e2.resolvedId
                    + ", transientId=" + transientRecord?.locationId
                    + ", requestId=" + requestId)
            if (isMyRequest) {
                loadCacheRecord()
            }
        }
    }

    private fun weatherLoadTaskLaunch(e: Event) {
        AppEnvironment.threadController.checkThread()
        if (this.isDisposed) return
        if (this.location.mainId == null) return

        // Only "current" requests for this resolved id and the currently selected provider pass;
        // the task is re-wrapped in a new NewTask for this object's listeners.
        val task = (e as NewTask).taskTarget as WeatherLoadTask
        val request = task.request
        val requestId = request.requestId
        val providerId = request.providerId
        val locationId = this.location.mainResolvedId
        if (request.resolvedId != locationId) return
        if (requestId != "current") return
        if (providerId != this.location.locationManager.findSelectedProviderId(locationId, "current")) return
        val newTask = NewTask(task)
        this.onNewTask.dispatch(newTask)
    }

    /**
     * Loads the main weather record from the local cache, or from debugJson when it is set
     */
    class UpdateFromCacheTask(private val host: CurrentWeather) : CompositeTask() {
        /**
         * Stays null when neither debugJson nor the local cache yields a record; doFinish then
         * makes the host clear its weather.
         */
        var record: CurrentWeatherRecord? = null

        override fun doInit() {
            super.doInit()
            // Throws IllegalStateException when the location has no resolved main id.
            val locationId = checkNotNull(this.host.location.mainResolvedId)
            val debugJson = this.host.debugJson

            // With debugJson set, the record is built directly with provider "metar" and no child
            // task is added.
            if (debugJson != null) {
                val r = CurrentWeatherRecord(locationId, "current", "metar")
                r.readWeatherJson(debugJson)
                this.record = r
                return
            }

            val request = this.host.createRequest()
            // Restricted to the local cache so this load never hits the network.
            request.isLocalCacheOnly = true
            val t = WeatherLoadTask(request)
            t.onFinishCallbackFun = {
                this.record = t.record?.clone() as CurrentWeatherRecord?
            }
            add(t)
        }

        override fun doFinish(e: TaskEvent) {
            // Runs the host's apply step, which itself posts to the location thread.
            this.host.mainCacheRecordReady(this.record)
        }

    }

    fun createRequest(): WeatherRequest {
        AppEnvironment.threadController.checkThread()
        val locationId = location.mainId
        // Callers are expected to check mainId first; globalProviderChange, weatherCacheChange and
        // setDownloadDelay do.
        if (locationId == null) throw IllegalStateException("locationId is null")
        // mainProviderId may be null here, in which case the location manager picks the provider.
        val request = location.locationManager.createWeatherRequest(locationId, "current", this.mainProviderId)
        request.downloadDelay = this.downloadDelay
        request.clientItem = this.location.clientItem
        return request
    }

    fun setDownloadDelay(value: Long) {
        if (this.downloadDelay == value) return
        // Without a main id the new delay is not stored at all.
        if (this.location.mainId == null) return
        this.downloadDelay = value
        val request = createRequest()
        this.autoUpdater.setRequest(request);
    }

    /**
     * Provider id of the last record applied by mainCacheRecordReady; null until one arrives.
     */
    var lastResponseProviderId: String? = null
        private set

    /**
     * The provider set at setup
     */
    private var mainProviderId: String? = null

    /**
     * Reloads the cache record and updates the updater's request but, unlike globalProviderChange,
     * starts no network load.
     */
    fun setMainProviderId(value: String?) {
        AppEnvironment.threadController.checkThread()
        if (mainProviderId == value) return
        mainProviderId = value
        loadCacheRecord()
        val request = createRequest()
        this.autoUpdater.setRequest(request);
    }

    fun dispose() {
        threadController.checkThread()
        // Set before anything else so posted record updates that run later skip their work.
        this.isDisposed = true
        expirationTimer.stop()
        expirationTimer.onTick.remove(tickExpired)
        this.autoUpdater.dispose()

        // Listener removal and cancel are posted to the app thread, mirroring init.
        AppEnvironment.threadController.post {
            cacheLoadTask?.cancel()
            cacheLoadTask = null
            WeatherManager.onNewTask.remove(this.onWeatherLoadTaskLaunch)
            WeatherManager.getCache().onWeatherChange.remove(this.onCacheWeatherChange)
            WeatherManager.onChange.remove(this.onWeatherManagerChange)

        }
    }

    /**
     * Reuses a running manager task for the same id, "current" and provider when one exists,
     * otherwise makes a new one; the caller must start the returned CompositeTask, and a manual
     * flag is not applied to a reused task.
     */
    fun loadWeatherTask(manual: Boolean, localCacheExpiresMs: Long, ignoreServerCache: Boolean): Task {
        AppEnvironment.threadController.checkThread()
        val r = createRequest()
        r.localCacheExpiresMs = localCacheExpiresMs
        r.ignoreServerCache = ignoreServerCache
        r.manual = manual
        var t: WeatherLoadTask? = WeatherManager.findWeatherTask(r.abstractId, "current", r.providerId)
        if (t == null) {
            Logger.info("CurrentWeather.loadWeatherTask(), new task")
            t = WeatherLoadTask(r)
        } else {
            if (manual) {
                Logger.info("CurrentWeather, manual weather update skipped because the task is already running, request=$r")
            }
            Logger.info("CurrentWeather.loadWeatherTask(), existing task picked")
        }
        val task = CompositeTask()
        task.add(t)
        return task
    }

    fun locationChange() {
        val location = this.location.mainInfo
        Logger.info("CurrentWeather.locationChange(), name=${location?.formatTitle()}")
        AppEnvironment.threadController.checkThread()

        // Like setMainProviderId, this reloads from cache and retargets the updater without
        // starting a network load.
        val request = createRequest()
        loadCacheRecord()
        autoUpdater.setRequest(request)
    }

    var isAutoUpdate: Boolean = false
        set(value) {
            threadController.checkThread()
            if (field == value) return
            field = value
            // Enabling or disabling only reaches the updater when the value actually changes.
            this.autoUpdater.setEnabled(value)
        }

    var debugJson: JsonObject? = null
        set(value) {
            field = value
            // Marks the whole location as changed; the JSON is read on the next cache reload,
            // which this setter does not start.
            this.location.delta.all = true
        }

    /**
     * Calls isExpired, so it must run on the location's thread.
     */
    override fun toString(): String {
        return "provider=${this.lastResponseProviderId}"
                .plus("\nexpired=${isExpired()}")
                .plus("\n${this.weather}")
    }

    companion object  {
        private const val DEFAULT_EXPIRATION_AGE_SEC = 10800L
        private const val PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 28800L
        private const val PWS_EXPIRATION_AGE_SEC = 4800L
    }
}
