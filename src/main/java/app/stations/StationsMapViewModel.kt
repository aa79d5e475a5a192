/*
 * Downloads the weather stations near a latitude/longitude and, for a selected station, its
 * current weather, and publishes both as observable load states. setArgs must run first, because
 * the location id and coordinates are read from those arguments on each access. requestStations
 * starts a JSON download, and the download's finish listener parses the result into
 * stationsLiveData. Selection is stored only as an id and is looked up in the current station list
 * each time, with callbacks telling the view which station lost or gained selection. Opening a
 * station that needs an unlimited license is held in pendingStationId until onLicenseChanged sees
 * the license become unlimited.
 */
package app.stations

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import time.TimeUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import args.Arguments
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.WeatherUtil
import yo.lib.mp.model.weather.icon.WeatherIcon
import ui.LoadState
import core.Logger
import locale.ErrorFactory
import kotlinx.serialization.json.jsonObject
import astro.SunCalculator

internal class StationsMapViewModel: ViewModel() {
    private val weatherLiveData = ObservableValue<LoadState<WeatherItem>?>(null)
    private val stationsLiveData = ObservableValue<LoadState<List<StationItem>>?>(null)
    private var onStateChanged: ((Any?) -> Unit)? = null
    private var onStationSelected: ((StationItem, Boolean) -> Unit)? = null
    private var onSelectionChanged: ((Boolean) -> Unit)? = null
    /**
     * Only the id is kept, so if a reload of the list no longer contains this id,
     * getSelectedStation returns null even though the id is still set.
     */
    private var selectedStationId: String? = null
    private var onLicenseRequired: (() -> Unit)? = null
    private var onStationOpen: ((Arguments) -> Unit)? = null
    private var stationsRequest: JsonDownloadTask? = null
    private lateinit var args: Arguments
    /**
     * License state as last recorded by onLicenseChanged; it starts false, so the first check
     * compares against "not unlimited".
     */
    private var wasUnlimited = false
    /**
     * Station the user tried to open without an unlimited license; every call to onLicenseChanged
     * clears it.
     */
    private var pendingStationId: String? = null
    /**
     * Non-null while a weather download is in flight; refreshSelectedStation starts no second
     * download while it is set.
     */
    private var weatherTask: WeatherDownloadTask? = null
    private val weatherCache = HashMap<String, WeatherItem>()
    private val sunCalculator = SunCalculator()
    /**
     * One listener instance, added to each WeatherDownloadTask that loadWeather creates.
     */
    private val downloadListener : (TaskEvent) -> Unit = { event ->
        handleWeatherLoaded(event.taskTarget as WeatherDownloadTask)
    }
    /**
     * Shared scratch object that buildWeatherItem overwrites through readJson on every call.
     */
    private val momentWeather = MomentWeather()
    private val iconPicker = WeatherIconPicker()


    /**
     * Turns the finished stationsRequest into the station list; if no request is stored, it
     * returns without changing any state.
     */
    private fun parseStations() {
        val task = stationsRequest ?: return
        if (!task.isSuccess()) {
            stationsLiveData.value = LoadState.error(ErrorFactory.localize("Error"))
            return
        }
        // A successful task is expected to carry JSON; checkNotNull throws IllegalStateException
        // if it does not.
        val json = checkNotNull(task.json)
        val response = json.jsonObject
        val stationIds = HashSet<String>()
        var stations: JsonArray? = null
        // The "station" key may hold an array, a single object or nothing; an empty array still
        // ends as a success with an empty list.
        val element = JsonUtil.getElement(response, "station")
        if (element is JsonArray) {
            stations = element
        } else if (element != null) {
            // a single station comes as an object, wrap it into an array
            val list = ArrayList<JsonElement>()
            list.add(element.jsonObject)
            stations = JsonArray(list)
        }
        if (stations == null) {
            stationsLiveData.value = LoadState.error(ErrorFactory.localize("Error"))
            return
        }
        val result = ArrayList<StationItem>()
        for (i in 0 until stations.size) {
            val stationElement = stations[i]
            val station = stationElement as JsonObject
            // Duplicates are detected on the raw id, before simplification, and a missing id
            // counts as "", so only the first station without an id is kept.
            val id = JsonUtil.getString(station, "id") ?: ""
            if (stationIds.contains(id)) continue
            stationIds.add(id)
            // The id is marked as seen before StationInfo.fromJson is checked, so a later entry
            // with the same id is skipped even if this one is dropped.
            val item = parseStation(station)
            val info = StationInfo.fromJson(station)
            if (info == null) {
                continue
            }
            item.setInfo(info)
            result.add(item)
        }
        stationsLiveData.value = LoadState.success(result)
        // Only this success path clears the stored request; on the error paths the finished task
        // stays stored.
        this.stationsRequest = null
    }

    /**
     * Fires the deselect callbacks and clears the id only when the id still resolves to a listed
     * station; otherwise selectedStationId stays set.
     */
    private fun clearSelection() {
        val selected = getSelectedStation()
        if (selected != null) {
            onStationSelected?.invoke(selected, false)
            onSelectionChanged?.invoke(false)
            selectedStationId = null
        }
    }

    /**
     * Without a weather object, the item keeps a null temperature and the UNSUPPORTED icon;
     * otherwise the icon depends on whether it is night at the location now.
     */
    private fun buildWeatherItem(obj: JsonObject?): WeatherItem {
        val item = WeatherItem()
        item.temperatureText = null
        item.iconOffset = WeatherIcon.UNSUPPORTED
        if (obj != null) {
            momentWeather.readJson(obj)
            item.temperatureText = WeatherUtil.formatTemperature(momentWeather, false)
            item.iconOffset = iconPicker.pickNativeIconOffset(momentWeather, isNight())
            // An update time of zero is only logged and the item is still returned.
            if (momentWeather.updateTime.value == 0L) {
                Logger.warning("StationsListActivity, updateTime is null")
            }
        }
        return item
    }

    private fun createStationArgs(stationId: String): Arguments {
        val result = Arguments()
        result.putString("station_id", stationId)
        return result
    }

    private val locationId: String
        get() {
            // Throws if "location_id" is missing, and throws the lateinit exception if setArgs was
            // never called.
            return checkNotNull(args.getString("location_id"))
        }

    private val locationInfo: LocationInfo
        get() = LocationInfoCache.get(locationId)

    private val latitude: Double
        get() {
            return args.getDouble("extra_lat")
        }

    private val licenseManager: LicenseManager
        get() = YoModel.licenseManager

    private val longitude: Double
        get() {
            return args.getDouble("extra_long")
        }

    /**
     * Returns early when weatherTask has already been cleared, for example by cancelWeatherLoad;
     * it does not check that the finishing task is the stored one.
     */
    private fun handleWeatherLoaded(task: WeatherDownloadTask) {
        Logger.debug("StationsMapViewModel", "handleLoadTaskFinish: ${task.request.stationId}")
        if (this.weatherTask == null) return
        this.weatherTask = null
        if (!task.isSuccess()) {
            this.weatherLiveData.value = LoadState.error(null)
            return
        }
        val json = checkNotNull(task.json)
        val response = json.jsonObject
        // A response without "weather" still yields success, with the default item from
        // buildWeatherItem.
        val weatherObj = JsonUtil.getJsonObject(response, "weather")
        this.weatherLiveData.value = LoadState.success(buildWeatherItem(weatherObj))
    }

    /**
     * Asks for the location's "current" weather, pinned to this station's id and provider, and
     * marks the download as in flight through weatherTask.
     */
    private fun loadWeather(item: StationItem) {
        Logger.info("StationsMapViewModel", "loadWeather: item=$item")
        val stationId = item.id
        val request = WeatherRequest(locationId, "current", item.provider)
        request.clientItem = "stationsList"
        request.manual = true
        request.stationId = stationId
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.add(downloadListener)
        this.weatherTask = task
        task.start()
    }

    /**
     * Opens the pending station only if the license became unlimited and the station is still in
     * the loaded list; in every other case it does nothing.
     */
    private fun onLicenseUpdated(nowUnlimited: Boolean) {
        Logger.debug("StationsMapViewModel", "onLicenseUpdated: nowUnlimited=$nowUnlimited")
        if (!nowUnlimited) return
        val stations = stationsLiveData.value ?: return
        val stationItems = stations.data ?: return
        val station = stationItems.firstOrNull { it.id == pendingStationId } ?: return
        onStationOpen?.invoke(createStationArgs(station.id))
    }

    fun setArgs(args: Arguments) {
        this.args = args
    }

    /**
     * Does nothing without a selection; a cached item is shown at once, a running download only
     * reports loading, and otherwise a new download starts.
     */
    fun refreshSelectedStation() {
        val item = this.getSelectedStation() ?: return
        val weatherItem = weatherCache[item.id]
        if (weatherItem != null) {
            weatherLiveData.value = LoadState.success(weatherItem)
        } else {
            if (weatherTask != null) {
                weatherLiveData.value = LoadState.loading()
                return
            }
            loadWeather(item)
        }
    }

    fun cancelWeatherLoad() {
        val task = weatherTask
        if (task != null) {
            // Listeners are removed before cancel so that handleWeatherLoaded is not reached for
            // the cancelled task.
            task.onFinishSignal.removeAll()
            task.cancel()
            weatherTask = null
        }
    }

    fun setOnStateChanged(callback: ((Any?) -> Unit)?) {
        this.onStateChanged = callback
    }

    fun setOnSelectionChanged(callback: ((Boolean) -> Unit)?) {
        this.onSelectionChanged = callback
    }

    fun setOnOpenStation(callback: ((Arguments) -> Unit)?) {
        this.onStationOpen = callback
    }

    fun setOnLicenseRequired(callback: (() -> Unit)?) {
        this.onLicenseRequired = callback
    }

    fun setOnStationSelected(callback: ((StationItem, Boolean) -> Unit)?) {
        this.onStationSelected = callback
    }

    /**
     * Returns whether a selected station was found, which lets the caller tell if this call
     * consumed the action.
     */
    fun clearSelectionIfAny(): Boolean {
        val selected = getSelectedStation()
        if (selected != null) {
            clearSelection()
            return true
        }
        return false
    }

    /**
     * Null when the list has not loaded, has no data (loading or error), or nothing is selected.
     */
    fun getSelectedStation(): StationItem? {
        val stations = stationsLiveData.value ?: return null
        val stationItems = stations.data ?: return null
        val id = selectedStationId?: return null
        return stationItems.firstOrNull { it.id == id }
    }

    fun getWeatherData(): ObservableValue<LoadState<WeatherItem>?> = weatherLiveData

    fun getStationsData(): ObservableValue<LoadState<List<StationItem>>?> = stationsLiveData

    companion object {
        /**
         * The keys must match the ones read by the latitude, longitude and locationId getters.
         */
        fun createArgs(lat: Double, long: Double, cityResolvedId: String): Arguments {
            val result = Arguments()
            result.putDouble("extra_lat", lat)
            result.putDouble("extra_long", long)
            result.putString("location_id", cityResolvedId)
            return result
        }

        /**
         * Missing strings become "", a missing provider becomes "metar", and the types "pws" and
         * "madis" are marked as needing an unlimited license.
         */
        fun parseStation(obj: JsonObject): StationItem {
            val id = JsonUtil.getString(obj, "id") ?: ""
            val name = JsonUtil.getString(obj, "name") ?: ""
            val type = JsonUtil.getString(obj, "type") ?: ""
            val distance = JsonUtil.getFloat(obj, "distance")
            val provider = JsonUtil.getString(obj, "provider")
            val isUnlimitedOnly = type == "pws" || type == "madis"
            val latitude = JsonUtil.getDouble(obj, "latitude")
            val longitude = JsonUtil.getDouble(obj, "longitude")
            val simplifiedName = StationInfo.simplifyName(name)
            val item = StationItem(id, simplifiedName, provider ?: "metar", null)
            val shortId = StationInfo.simplifyId(id)
            // The short id is set only when it differs from the simplified name.
            if (simplifiedName != shortId) {
                item.setShortId(shortId)
            }
            // From here on the item's id is the simplified id, so selection and license lookups
            // compare against it rather than the raw id.
            item.setId(shortId)
            item.setUnlimitedOnly(isUnlimitedOnly)
            item.setDistance(distance)
            item.setLatitude(latitude)
            item.setLongitude(longitude)
            return item
        }

        fun buildStationListUrl(lat: Double, lon: Double): String {
            var result = StringBuilder()
            result.append(YoServer.serverScriptUrl)
            result.append("?request=station_list")
            result.append("&lat=" + LocationManager.formatEarthCoordinateOrNull(lat))
            result.append("&lon=" + LocationManager.formatEarthCoordinateOrNull(lon))
            // request json output
            result.append("&output=json&format=2")
            result.append("&cid=")
            result.append(YoServer.clientId)
            // Each server parameter is appended as "&name=value", or as "&name" alone when its
            // value is null; for example, a=1 and b=null give "&a=1&b".
            for (name in YoServer.params.getKeys()) {
                val value = YoServer.params.get(name)
                if (value != null) {
                    result.append("&")
                    result.append(name)
                    result.append("=")
                    result.append(value)
                } else {
                    result.append("&")
                    result.append(name)
                }
            }
            return result.toString()
        }
    }

    fun isNight(): Boolean {
        val info = locationInfo
        return isNightAt(TimeUtil.nowGmt(), info);
    }

    /**
     * It counts as night when the sun's elevation at the location's earth position is below zero
     * at the given time; the shared calculator is mutated by setTime.
     */
    fun isNightAt(time: Long, info: LocationInfo): Boolean {
        val calc = sunCalculator
        calc.setTime(time)
        val sunPosition = calc.getSunPosition(info.earthPosition)
        return sunPosition.elevation < 0.0
    }

    /**
     * Dropping the callbacks means no view callback fires after disposal.
     */
    override fun onDispose() {
        this.onStateChanged = null
        this.onSelectionChanged = null
        this.onStationSelected= null
        this.onLicenseRequired = null
        this.onStationOpen = null
    }

    fun resetSelection() {
        clearSelection()
    }

    fun requestStations() {
        val url = buildStationListUrl(latitude, longitude)
        val task = JsonDownloadTask(url)
        task.manual = true
        task.onFinishSignal.add(EventListener { event: TaskEvent ->
            parseStations()
        })
        // The loading state is published before the task starts, so observers see it before any
        // finish result.
        stationsLiveData.value = LoadState.loading()
        task.start()
        stationsRequest = task
    }

    fun selectStation(station: StationItem) {
        // A station that needs a license, without an unlimited license, is remembered and a
        // license prompt is requested instead of opening it.
        if (station.isUnlimitedOnly() && !licenseManager.isUnlimited) {
            pendingStationId = station.id
            onLicenseRequired?.invoke()
            return
        }
        onStationOpen?.invoke(createStationArgs(station.id))
    }

    fun onLicenseChanged() {
        val nowUnlimited = licenseManager.isUnlimited
        // Example: wasUnlimited is false, the pending id is "X" and the license is now unlimited,
        // so X is opened; wasUnlimited is updated only in the else branch.
        if (pendingStationId != null && nowUnlimited != wasUnlimited) {
            onLicenseUpdated(nowUnlimited)
        } else {
            wasUnlimited = licenseManager.isUnlimited
        }
        pendingStationId = null
    }

    fun selectStationById(stationId: String) {
        Logger.debug("StationsMapViewModel", "onStationClick: $stationId")
        val stations = stationsLiveData.value ?: return
        val stationItems = stations.data ?: return
        // Returns silently if the list is not loaded, but throws if the id is not in the loaded
        // list.
        val station = stationItems.firstOrNull { it.id == stationId }
            ?: throw IllegalStateException("Required value was null.")
        // The previous station gets a false callback first; selecting the same station again gives
        // false and then true.
        val currentSelectedId = selectedStationId
        if (currentSelectedId != null) {
            val currentSelected = stationItems.firstOrNull { it.id == currentSelectedId }
            if (currentSelected != null) {
                onStationSelected?.invoke(currentSelected, false)
            }
        }
        selectedStationId = stationId
        onStationSelected?.invoke(station, true)
        onSelectionChanged?.invoke(true)
    }
}
