/*
 * Builds a selectable list of current-weather providers for one location and fills each row with
 * that provider's temperature and icon. init builds rows from a fixed id list ("default" first,
 * then WeatherManager.CURRENT_PROVIDERS), restores weather kept in pendingData and marks the
 * selected row. loadWeatherAsync shows cached records at once, then starts one WeatherLoadTask per
 * provider inside a CompositeTask, and each finished task feeds updateItemWithWeather. Selection
 * and weather changes on a row are dispatched through itemsSignal. pendingLoad allows only one
 * load at a time until the composite task finishes.
 */
package app.stations

import astro.SunCalculator
import time.TimeUtil
import core.DebugFlags
import core.Logger
import locale.ErrorFactory
import rs.lib.mp.event.Signal
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * The primary constructor is private, so callers go through the secondary one, which runs init
 * before defaultProviderId is resolved.
 */
class CurrentWeatherProviderListController private constructor(private val location: LocationInfo) {
    /**
     * Default "current" provider of the location's city; it is still null during the first init,
     * because the secondary constructor resolves it afterwards.
     */
    private var defaultProviderId: String? = null
    var selectedProviderId = "default"
        private set
    /**
     * providerIds and providerInfos both come from getProviderIds, so index i means the same
     * provider in both; updateItemWithWeather relies on this alignment.
     */
    private var providerIds: List<String> = emptyList()
    private var providerInfos: List<ProviderInfo> = emptyList()
    /**
     * Weather items keyed by provider id; init copies them into the new rows, so a row keeps its
     * weather when init runs again.
     */
    private var pendingData: MutableMap<String, WeatherItem> = LinkedHashMap()
    var items: List<ProviderListItem> = emptyList()
        private set
    @JvmField
    var itemsSignal = Signal<ProviderListItem>()
    /**
     * Computed once per init and used to pick night icons when false.
     */
    private var isDaytime = false
    private val iconPicker = WeatherIconPicker()
    /**
     * Non-null while a load is running; loadWeatherAsync fails its check if it is called again
     * before the composite task finishes.
     */
    private var pendingLoad: CompositeTask? = null
    private val sunHelper: Lazy<SunCalculator> = lazy { createSunHelper() }

    constructor(locationInfo: LocationInfo, selectedProviderId: String) : this(locationInfo) {
        init(selectedProviderId)

        // cityId may be null; it is passed on as is.
        val cityId = locationManager.resolveCityIdOrNull(locationInfo.id)
        defaultProviderId = locationManager.resolveDefaultProviderId(cityId, "current")
        Logger.info("CurrentWeatherProviderListController", "init: default=$defaultProviderId, selected=$selectedProviderId")
    }

    /**
     * Debug-only assertion that at most one row is selected; check throws IllegalStateException
     * when two or more are.
     */
    private fun checkSingleSelection() {
        if (!DebugFlags.isDebug) {
            return
        }
        val selected = mutableListOf<ProviderListItem>()
        for (item in items) {
            if (item.isSelected) {
                selected.add(item)
            }
        }
        check(selected.size < 2)
    }

    private fun createSunHelper(): SunCalculator {
        return SunCalculator()
    }

    /**
     * May run again; rows are rebuilt as new objects, weather survives through pendingData, and
     * selectProvider applies the selection to the new rows.
     */
    fun init(selectedProviderId: String) {
        isDaytime = isLocationDaytime(TimeUtil.nowGmt(), location)
        providerIds = getProviderIds()
        providerInfos = getProviderInfos()
        val result = mutableListOf<ProviderListItem>()
        for (i in 0 until providerInfos.size) {
            val info = providerInfos[i]
            val item = ProviderListItem(info.id, info.name, info.subtitle?.toString())
            result.add(item)
            if (pendingData.containsKey(info.id)) {
                item.weatherItem = pendingData[info.id]
            }
        }
        items = result
        selectProvider(selectedProviderId)
        Logger.info("CurrentWeatherProviderListController", "init: items count=${result.size}")
    }

    private val locationManager: LocationManager
        get() = YoModel.locationManager

    /**
     * Sets the shared calculator's time before reading the sun position, so the two calls must
     * stay in this order. Elevation 0.0 counts as day, while -0.5 gives false.
     */
    fun isLocationDaytime(moment: Long, locationInfo: LocationInfo): Boolean {
        val sh = getSunHelper()
        sh.setTime(moment)
        val position = getSunHelper().getSunPosition(locationInfo.earthPosition)
        return position.elevation >= 0.0
    }

    /**
     * Throws IllegalStateException if a previous load has not finished.
     */
    fun loadWeatherAsync() {
        Logger.info("CurrentWeatherProviderListController", "loadWeatherAsync")
        check(pendingLoad == null)
        val pending = CompositeTask()
        pendingLoad = pending
        for (providerId in providerIds) {
            var providerIdToUse: String? = providerId
            val locationId = checkNotNull(locationManager.resolveId(location.id))
            // "default" and "" both become a null provider in the request; updateItemWithWeather
            // maps null back to "default".
            if (providerIdToUse == "default" || providerIdToUse == "") {
                providerIdToUse = null
            }
            val request = WeatherRequest(locationId, "current", providerIdToUse)
            // Show already cached weather while the fresh one is loading
            val record = WeatherManager.getCache().getRecord(request, false)
            if (record != null && record.isUpdated()) {
                updateItemWithWeather(request.providerId, record)
            }
            request.manual = true
            request.clientItem = "currentProviders"
            val task = WeatherLoadTask(request)
            // The per-task listener is removed again in onWeatherLoaded.
            task.onFinishSignal.add(onTaskFinished)
            Logger.debug("CurrentWeatherProviderListController", "loadWeatherAsync: provider=$selectedProviderId")
            pending.add(task, true, "parallel")
        }
        // The composite finish clears pendingLoad, which makes loadWeatherAsync callable again.
        pending.onFinishSignal.add(onProviderLoaded)
        pending.start()
    }

    /**
     * Stores the id even if no row matches it; the old selection is then cleared and no row is
     * selected. Returns early when the row is already selected, so no signals are dispatched.
     */
    fun selectProvider(selectedProviderId: String) {
        this.selectedProviderId = selectedProviderId
        var selectedListItem = items.firstOrNull { it.providerId == this.selectedProviderId }
        if (selectedListItem != null && selectedListItem.isSelected) {
            checkSingleSelection()
            return
        }

        items.firstOrNull { it.isSelected }?.apply {
            isSelected = false
            itemsSignal.dispatch(this)
        }

        selectedListItem = items.firstOrNull { it.providerId == this.selectedProviderId }
        selectedListItem?.apply {
            isSelected = true
            itemsSignal.dispatch(this)
        }

        checkSingleSelection()
    }

    private fun getSunHelper(): SunCalculator = sunHelper.value

    /**
     * A failed task passes a null record, so the row is reset to blank weather instead of keeping
     * older values.
     */
    private fun onWeatherLoaded(event: TaskEvent) {
        val task = event.taskTarget as WeatherLoadTask
        task.onFinishSignal.remove(onTaskFinished)
        val request = task.request
        val cache = WeatherManager.getCache()
        val record = if (task.isSuccess()) cache.getRecord(request, false) else null
        updateItemWithWeather(request.providerId, record)
    }

    /**
     * A null providerId means "default". An id not in providerIds takes row 0's info: for "xyz",
     * the item is stored under "default", but no row has id "xyz", so nothing is dispatched.
     */
    private fun updateItemWithWeather(providerId: String?, weatherCacheRecord: WeatherCacheRecord?) {
        val resolvedId = providerId ?: "default"
        // Unknown providers fall back to the first (default) entry
        var index = providerIds.indexOf(resolvedId)
        if (index == -1) {
            index = 0
        }
        val info = providerInfos[index]
        // Blank weather (no temperature, UNSUPPORTED icon) stays in place unless the record holds
        // loaded weather.
        val item = WeatherItem()
        item.temperatureText = null
        item.iconOffset = WeatherIcon.UNSUPPORTED

        if (weatherCacheRecord != null && weatherCacheRecord.isWeatherLoaded) {
            val record = weatherCacheRecord as CurrentWeatherRecord
            val weather = record.weather
            item.temperatureText = WeatherUtil.formatTemperature(weather, false, false)
            item.iconOffset = iconPicker.pickNativeIconOffset(weather, !isDaytime)
            // For the default row, the subtitle names the provider set in the server info of the
            // record's location, looked up through LocationInfoCache.
            if (resolvedId == "default") {
                val locationId = record.locationId
                val info2 = LocationInfoCache.getOrNull(locationId)
                if (info2 != null) {
                    val si = info2.serverInfo
                    if (si.getProviderId("current") != null) {
                        info.subtitle = WeatherManager.getProviderName("current", si.getProviderId("current"))
                    }
                }
            }
        }

        // Stored even when no row is updated, so the next init still shows it.
        pendingData[info.id] = item
        // When the explicit provider equals the city's default, the same weather is also kept
        // under "default"; that row gets it on the next init.
        if (defaultProviderId == providerId) {
            pendingData["default"] = item
        }
        Logger.debug("CurrentWeatherProviderListController", "updateItemWithWeather: $resolvedId, w=$item")

        val listItem = items.find { it.providerId == resolvedId }
        if (listItem != null) {
            listItem.weatherItem = item
            itemsSignal.dispatch(listItem)
        }
    }

    fun release() {
        itemsSignal.removeAll()
    }

    companion object {
        @JvmStatic
        fun getProviderInfos(): List<ProviderInfo> {
            val ids = getProviderIds()
            val result = ArrayList<ProviderInfo>(ids.size)

            for (index in ids.indices) {
                val id = ids[index]
                val name = WeatherManager.getProviderName(id) ?: ""
                val info = ProviderInfo()
                if (id == "foreca-nowcasting") {
                    info.subtitle = "By Foreca"
                }
                info.id = id
                info.name = name
                if (index == 0) {
                    info.name = ErrorFactory.localize("Default")
                }
                result.add(info)
            }

            return result
        }

        /**
         * "default" always comes first, followed by CURRENT_PROVIDERS in their order; each call
         * returns a new list.
         */
        fun getProviderIds(): List<String> {
            val result = mutableListOf<String>()
            result.add("default")
            val providerIds = listOf(*WeatherManager.CURRENT_PROVIDERS)
            result.addAll(providerIds)
            return result
        }
    }

    /**
     * Detaches the composite's listeners and clears pendingLoad, so a later loadWeatherAsync
     * passes its check.
     */
    private fun onProvidersTaskFinished() {
        Logger.info("CurrentWeatherProviderListController", "onProvidersWeatherTaskFinish")
        val task = pendingLoad
        if (task != null) {
            task.onFinishSignal.removeAll()
            pendingLoad = null
        }
    }

    private val onProviderLoaded: (TaskEvent) -> Unit = { _ ->
        onProvidersTaskFinished()
    }

    /**
     * Kept as a property so the same function reference can be removed from each task's signal.
     */
    private val onTaskFinished: (TaskEvent) -> Unit = { event ->
        onWeatherLoaded(event)
    }
}
