/*
 * Keeps app-wide weather state in one object: the chosen current and forecast provider ids, the
 * first-home providers, the USA forecast provider, alert infos, the running load tasks and the
 * cache. Setting changes go through invalidate() and then apply(), so onChange is dispatched once
 * per change and only when something was marked invalid. Load tasks report to
 * handleWeatherTaskLaunch and handleWeatherTaskFinish, which keep taskPool in step and relay
 * onNewTask and onWeatherTaskFinish. Download tasks report to the download start and finish
 * handlers, which check the JSON, feed the cache and keep a one-minute history of successful urls
 * to flag repeated automatic requests. Most accessors call checkThread, so the state is checked
 * against the thread controller's thread.
 */
package yo.lib.mp.model.weather

import core.AppEnvironment
import core.DebugFlags
import core.Logger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import landscape.tasks.ErrorLog
import time.TimeUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.file.PlatformPaths
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.NewTask
import rs.lib.mp.task.TaskEvent
import s7.UrlUtils
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.cache.WeatherCache

object WeatherManager {
    /**
     * Provider ids offered for current conditions; CURRENT_PROVIDER_DEFAULT is what
     * getDefaultProviderId returns for the CURRENT request.
     */
    @JvmField
    val CURRENT_PROVIDERS = arrayOf(WeatherRequest.PROVIDER_METAR, WeatherRequest.PROVIDER_FORECA_NOWCASTING, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_OWM)
    const val CURRENT_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METAR

    /**
     * Forecast provider ids; FORECAST_PROVIDER_DEFAULT is returned by getDefaultProviderId for
     * every request id other than CURRENT, NOWCASTING included.
     */
    @JvmField
    val FORECAST_PROVIDERS = arrayOf(WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM)
    const val FORECAST_PROVIDER_DEFAULT = WeatherRequest.PROVIDER_METNO

    const val MAX_AGE = "maxAge"

    @JvmField
    val DEBUG_FORECAST_PROVIDERS = arrayOf(WeatherRequest.PROVIDER_METNO, WeatherRequest.PROVIDER_FORECA, WeatherRequest.PROVIDER_OWM)

    var onNewTask = Signal<NewTask>()
    @JvmField
    var onChange = Signal<Unit>()
    @JvmField
    var onWeatherTaskFinish = Signal<TaskEvent>()

    /**
     * null means no explicit choice, and resolveProviderId then falls back to
     * resolveDefaultProviderId; setProviderId stores PROVIDER_DEFAULT as null.
     */
    private var currentProviderId: String? = null;
    private var forecastProviderId: String? = null;
    var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null
        private set
    /**
     * When true, resolveDefaultProviderId and isClientDictatesProvider consult
     * firstHomeWeatherProviders before the static defaults.
     */
    @JvmField
    var firstHomeProviderIsDefault = false
    /**
     * Load tasks launched and not yet finished: added by handleWeatherTaskLaunch, removed by
     * handleWeatherTaskFinish, searched by findWeatherTask.
     */
    private val taskPool = ArrayList<WeatherLoadTask>()
    /**
     * Dirty flag set by invalidate() and cleared by apply(), which dispatches onChange only when
     * it was set.
     */
    private var isInvalid = false
    private val weatherCachePath = PlatformPaths.cacheDirPath + "/weather"
    private val cache = WeatherCache(weatherCachePath)
    @JvmField
    val userWeather = UserWeather()
    private var usaForecastProviderId = WeatherRequest.PROVIDER_NWS
    /**
     * Successful download urls with citem removed, each stamped with GMT milliseconds; entries
     * older than 60 seconds are pruned lazily in checkDuplicateAutoDownload.
     */
    private val successfulServerRequestHistory = ArrayList<ServerRequestHistoryItem>()
    private val onUserWeatherChange = object : EventListener<UserWeather> {
        // Marks pending user weather in the cache first, then invalidate plus apply, so onChange
        // listeners run after the cache knows about the change.
        override fun onEvent(value: UserWeather) {
            getCache().userWeatherPending()
            invalidate()
            apply()
        }
    }
    var alertInfoSet: WeatherAlertInfoSet = WeatherAlertInfoSet()
        private set


    /**
     * Both subscriptions end in invalidate() plus apply(), so a user weather change or an alert
     * change each dispatches onChange.
     */
    init {
        userWeather.onChange.add(onUserWeatherChange)
        alertInfoSet.onChange.add { onAlertInfosChange() }
    }

    private val ourProviderIdToName: HashMap<String, String> by lazy {
        HashMap<String, String>().apply {
            set(WeatherRequest.PROVIDER_METAR, "METAR")
            set(WeatherRequest.PROVIDER_METNO, "met.no")
            set(WeatherRequest.PROVIDER_OWM, "Open Weather Map")
            set(WeatherRequest.PROVIDER_NWS, "National Weather Service")
            set(WeatherRequest.PROVIDER_FORECA, "Foreca")
            set(WeatherRequest.PROVIDER_FORECA_NOWCASTING, "Nowcasting")
        }
    }


    /**
     * Only OWM and NWS have abbreviations; getShortProviderName falls back to the full name for
     * every other id.
     */
    private val ourProviderIdToShortName: HashMap<String, String> by lazy {
        HashMap<String, String>().apply {
            set(WeatherRequest.PROVIDER_OWM, "OWM")
            set(WeatherRequest.PROVIDER_NWS, "NWS")
        }
    }


    @JvmStatic
    fun getCache(): WeatherCache {
        AppEnvironment.threadController.checkThread()
        return cache
    }

    @JvmStatic
    fun getProviderId(requestId: String): String? {
        AppEnvironment.threadController.checkThread()
        // CURRENT and FORECAST return the stored choice, which may be null; NOWCASTING always
        // gives the Foreca nowcasting id; any other request id throws.
        return when(requestId) {
            WeatherRequest.CURRENT -> currentProviderId
            WeatherRequest.FORECAST -> forecastProviderId
            WeatherRequest.NOWCASTING -> WeatherRequest.PROVIDER_FORECA_NOWCASTING
            else -> throw IllegalArgumentException("Unexpected requestId=$requestId")
        }
    }

    /**
     * Returns provider name for the given request id and defined by the given provider id if any
     * @param providerId alternative provider id defining explicit provider
     */
    @JvmStatic
    fun getProviderName(requestId: String, providerId: String?): String? {
        // An explicit providerId wins only when it has a name; otherwise the default provider's
        // name is used. Example: providerId=PROVIDER_GIDROMET has no name entry, so CURRENT yields
        // "METAR".
        return providerId?.let { getProviderName(it) } ?: getProviderName(getDefaultProviderId(requestId))
    }

    @JvmStatic
    fun getProviderName(id: String): String? = ourProviderIdToName.get(id)

    /**
     * Ids absent from both maps give null.
     */
    @JvmStatic
    fun getShortProviderName(id: String): String? = ourProviderIdToShortName.get(id) ?: getProviderName(id)

    /**
     * Does not consult stored choices or first-home providers; see resolveProviderId for that.
     */
    fun getDefaultProviderId(requestId: String): String {
        return when (requestId) {
            WeatherRequest.CURRENT -> CURRENT_PROVIDER_DEFAULT
            else -> FORECAST_PROVIDER_DEFAULT
        }
    }

    @JvmStatic
    fun isLoading(abstractId: String, requestId: String, providerId: String?): Boolean {
        AppEnvironment.threadController.checkThread()
        // True only while a matching, non-local-cache-only task sits in taskPool.
        return findWeatherTask(abstractId, requestId, providerId) != null
    }

    private fun onAlertInfosChange() {
        invalidate()
        apply()
    }

    /**
     * Resolves the default provider id, preferring the first home providers when they are the default
     */
    @JvmStatic
    fun resolveDefaultProviderId(requestId: String): String {
        // The first-home id wins only when firstHomeProviderIsDefault is true and it gives a
        // non-null id for this request; otherwise the static default is used.
        if (firstHomeProviderIsDefault) firstHomeWeatherProviders?.getProvider(requestId)?.let { return it }
        return getDefaultProviderId(requestId)
    }

    @JvmStatic
    fun resolveProviderId(requestId: String): String {
        AppEnvironment.threadController.checkThread()
        // Example: with currentProviderId null and firstHomeProviderIsDefault false, CURRENT
        // resolves to METAR.
        return getProviderId(requestId)?: resolveDefaultProviderId(requestId)
    }

    @JvmStatic
    fun setProviderId(requestId: String, inputId: String) {
        var id: String? = inputId
        require(id != "") { "id cannot be an empty String" }
        // PROVIDER_DEFAULT is stored as null, meaning no explicit choice, so resolveProviderId
        // falls back to defaults.
        if (id == WeatherRequest.PROVIDER_DEFAULT || id == WeatherRequest.PROVIDER_EMPTY) id = null
        AppEnvironment.threadController.checkThread()
        when (requestId) {
            WeatherRequest.CURRENT -> {
                // Returning on an unchanged value avoids dispatching onChange when nothing
                // changed.
                if (currentProviderId == id) return
                currentProviderId = id
            }
            WeatherRequest.FORECAST -> {
                if (forecastProviderId == id) return
                forecastProviderId = id
            }
            else -> throw IllegalArgumentException("Unexpected requestId=$requestId")
        }
        // invalidate followed by apply dispatches onChange exactly once for this change.
        invalidate()
        apply()
    }

    /**
     * Logs an error when a successful request for the same url, not marked manual, is repeated within a minute
     */
    private fun checkDuplicateAutoDownload(url: String) {
        // citem is stripped so that two requests differing only in that parameter count as the
        // same url.
        val citem = UrlUtils.getParameter(url, "citem")
        val normalizedUrl = UrlUtils.removeParameter(url, "citem")
        val gmtNow = TimeUtil.nowGmt()
        val it = successfulServerRequestHistory.iterator()
        while (it.hasNext()) {
            val item = it.next()
            // Entries older than 60,000 ms are removed while iterating: one stamped 30 s ago stays
            // and is compared, one stamped 61 s ago is dropped.
            if (gmtNow - item.timestamp > 60000) {
                it.remove()
                continue
            }
            // A url containing "manual" anywhere is never reported; each matching entry inside the
            // window logs its own exception, with the earlier request's details put in ErrorLog
            // first.
            if (normalizedUrl == item.url && normalizedUrl.indexOf("manual") == -1) {
                ErrorLog.putString("prev.timestamp", TimeUtil.formatTime(item.timestamp))
                ErrorLog.putString("prev.url", item.url)
                ErrorLog.putString("prev.citem", item.citem)
                ErrorLog.putString("url", normalizedUrl)
                ErrorLog.putString("citem", citem)
                ErrorLog.putString("gmtNow", TimeUtil.formatTime(gmtNow))
                ErrorLog.logException(IllegalStateException("WeatherManager duplicate successful requests within 1 minute"))
            }
        }
    }

    private fun validateDownloadTaskInput(task: WeatherDownloadTask): Boolean {
        // Failed tasks pass, so the finish handler still hands them to the cache and updates the
        // history.
        if (!task.isSuccess()) return true
        val json = checkNotNull(task.json)
        val rootJson = json.jsonObject
        val weatherJson = JsonUtil.findObject(rootJson, "weather")
        // A response without a "weather" object throws in debug builds; otherwise it is logged and
        // false makes the finish handler skip the cache.
        if (weatherJson == null) {
            ErrorLog.putString("json", rootJson.toString())
            ErrorLog.putString("response.data", task.debugGetData())
            ErrorLog.putString("url", task.url)
            val error = IllegalStateException("weather is null")
            if (DebugFlags.isDebug) throw error
            ErrorLog.logException(error)
            return false
        }
        val url = task.url
        // Debug-only check of forecast intervals: any cloud value or precipitation intensity
        // outside the listed set throws with the url attached.
        if (DebugFlags.isDebug && WeatherRequest.FORECAST == task.request.requestId) {
            val intervals = JsonUtil.findArray(JsonUtil.findObject(weatherJson, "intervals"), "interval")
            intervals?.let {
                for (i in 0 until it.size) {
                    val interval = it[i] as JsonObject
                    val clouds = JsonUtil.findString(JsonUtil.findObject(interval, "sky/clouds"), "value")
                    if (clouds != null && clouds != "clear" && clouds != "fair" && clouds != "partlyCloudy" && clouds != "mostlyCloudy" && clouds != "overcast") {
                        throw RuntimeException("unexpected cloud value, value=\"" + clouds + "\"" + "\nurl=" + url)
                    }
                    val precipitationJson = JsonUtil.findObject(interval, "sky/precipitation")
                    precipitationJson?.let { precipitation ->
                        val intensity = JsonUtil.findString(precipitation, "intensity")
                        if (intensity != null && intensity != "unknown" && intensity != "heavy" && intensity != "regular" && intensity != "light") {
                            throw RuntimeException("unexpected intensity value, value=\"" + intensity + "\"" + "\nurl=" + url)
                        }
                    }
                }
            }
        }
        return true
    }

    fun handleWeatherDownloadTaskStart(task: WeatherDownloadTask) {
        // Runs before the new download completes, comparing its url against earlier successes
        // recorded by the finish handler.
        checkDuplicateAutoDownload(task.url)
    }

    fun handleWeatherDownloadTaskFinish(task: WeatherDownloadTask) {
        // Cancelled tasks and tasks failing validation never reach the cache or the request
        // history.
        if (task.isCancelled) return
        if (!validateDownloadTaskInput(task)) return

        getCache().afterWeatherDownload(task)

        val url = task.url
        val citem = UrlUtils.getParameter(url, "citem")
        val normalizedUrl = UrlUtils.removeParameter(url, "citem")

        // A success records the url; an error removes every entry for that url, so a request for
        // it within the minute is not reported as a duplicate.
        if (task.isSuccess()) {
            val item = ServerRequestHistoryItem()
            item.timestamp = TimeUtil.nowGmt()
            item.url = normalizedUrl
            item.citem = citem
            successfulServerRequestHistory += item
        } else if (task.error != null) {
            val it = successfulServerRequestHistory.iterator()
            while(it.hasNext()) {
                val item = it.next()
                if (normalizedUrl == item.url) it.remove()
            }
        }
    }

    fun handleWeatherTaskLaunch(task: WeatherLoadTask) {
        AppEnvironment.threadController.checkThread()
        // Added before onNewTask is dispatched, so findWeatherTask can already find the task
        // inside listeners.
        taskPool.add(task)

        val newTask = NewTask(task)
        onNewTask.dispatch(newTask)
    }

    fun findWeatherTask(abstractId: String, requestId: String, providerId: String?): WeatherLoadTask? {
        val resolvedLocationId = YoModel.locationManager.resolveId(abstractId)
        AppEnvironment.threadController.checkThread()
        for (task in taskPool) {
            val request = task.request
            // Provider ids must be equal, so a null providerId matches only tasks without an
            // explicit provider.
            if (request.resolvedId == resolvedLocationId
                    && request.requestId == requestId
                    && providerId == request.providerId
                    && !request.isLocalCacheOnly) return task
        }
        return null
    }

    fun handleWeatherTaskFinish(e: TaskEvent) {
        AppEnvironment.threadController.checkThread()
        val task = e.taskTarget as WeatherLoadTask
        val index = taskPool.indexOf(task)
        // A task missing from the pool only logs a warning; the event is still processed.
        if (index != -1) {
            taskPool.removeAt(index)
        } else {
            Logger.warning("WeatherManager.onWeatherTaskFinish(), index not found")
        }
        // Cancelled tasks are removed from the pool but not relayed; failed ones are logged and
        // still dispatched.
        if (task.isCancelled) return
        if (task.error != null) {
            Logger.info("WeatherManager.onWeatherTaskFinish(), error...\n" + task.error)
        }
        onWeatherTaskFinish.dispatch(e)
    }

    fun createFirstHomeWeatherProviders(locationId: String?): FirstHomeWeatherProviders? {
        // Replaces any previous first-home providers and only invalidates, so onChange waits for
        // the next apply().
        var result = FirstHomeWeatherProviders(this, locationId)
        firstHomeWeatherProviders = result
        invalidate()
        return result
    }

    fun invalidate() {
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch(Unit)
    }

    /**
     * Restores settings without invalidate or apply, so no onChange is dispatched.
     */
    fun readJson(json: JsonObject?) {
        currentProviderId = JsonUtil.findString(json, "currentProviderId")?.let {if (it == "") null else it }
        forecastProviderId = JsonUtil.findString(json, "forecastProviderId")?.let {if (it == "") null else it }
        firstHomeWeatherProviders = FirstHomeWeatherProviders.buildFromJson(this, JsonUtil.findObject(json, "firstHomeProviders"))
        alertInfoSet.readAlertsJson(json)
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.putString(parent, "currentProviderId", currentProviderId)
        JsonUtil.putString(parent, "forecastProviderId", forecastProviderId)
        // The firstHomeProviders object is written only when first-home providers exist.
        firstHomeWeatherProviders?.let {
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtil.put(parent, "firstHomeProviders", JsonObject(map))
            it.writeJson(map)
        }
        alertInfoSet.writeAlertsJson(parent)
    }

    /**
     * True when an explicit provider is stored, or, with firstHomeProviderIsDefault, when the
     * first-home providers give one; static defaults never count, NOWCASTING always gives true and
     * unknown request ids throw.
     */
    fun isClientDictatesProvider(requestId: String): Boolean {
        var providerId = getProviderId(requestId)
        if (providerId == null && firstHomeProviderIsDefault) {
            providerId = firstHomeWeatherProviders?.getProvider(requestId)
        }
        return providerId != null
    }

    fun getWeatherCachePath(): String {
        return weatherCachePath
    }

    fun getUsaForecastProviderId(): String {
        AppEnvironment.threadController.checkThread()
        return usaForecastProviderId
    }

    fun setUsaForecastProviderId(value: String) {
        AppEnvironment.threadController.checkThread()
        // Same-value early return keeps onChange from firing without a change.
        if (usaForecastProviderId == value) return
        usaForecastProviderId = value
        invalidate()
        apply()
    }

    /**
     * One successful download: GMT time in milliseconds, url without citem, and the citem value
     * kept for the error report.
     */
    class ServerRequestHistoryItem {
        var timestamp: Long = 0
        var url: String? = null
        var citem: String? = null
    }
}
