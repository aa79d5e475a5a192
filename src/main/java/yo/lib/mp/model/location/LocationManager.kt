package yo.lib.mp.model.location

import core.AppEnvironment
import java.util.Locale
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * The user's locations: the recent ones with the favourites first, the home (fixed, or where the
 * device is) and the selected one; it resolves abstract ids such as "#home" to location ids.
 * Changes are gathered in a delta ([requestDelta]); [apply] saves them and sends them through
 * [onChange].
 */
class LocationManager {
    /** The home the user fixed; null while the home follows the device. */
    var fixedHomeId: String? = null
        set(value) {
            if (field == value) return
            field = value
            requestDelta().home = true
        }
    var isGeoLocationEnabled = false
    var selectedId: String = HOME
        set(value) {
            if (field == value) return
            field = value
            requestDelta().selected = true
        }
    val geoLocationInfo = GeoLocationInfo()
    val geoLocationMonitor = GeoLocationMonitor(this)
    var ipLocationInfo: IpLocationInfo? = null
    /** Ids of the recent locations, the favourites first. */
    var recentLocations: MutableList<String> = ArrayList()
    val recentLocationMap = HashMap<String, RecentLocation>()
    var defaultLocationsStatus: DefaultLocationsStatus? = null
    val repository by lazy { LocationRepository(this) }
    val onChange = Signal<Delta>()
    var delta: Delta? = null
        private set
    private var loadTask: LocationManagerLoadTask? = LocationManagerLoadTask(this)

    init {
        geoLocationInfo.onChange.add { repository.scheduleWriteJson() }
    }
    /** Weather of a nearby place stands for the device's place within this distance. */
    var transientWeatherRadiusMeters = 0L
        private set
    var isStarted = false
        private set

    val isFixedHomeDefined: Boolean
        get() = fixedHomeId != null

    val isHomeGeoLocated: Boolean
        get() = fixedHomeId == null && isGeoLocationEnabled

    /** The location id an id stands for; null when "#home" has no location yet. */
    fun resolveId(id: String): String? {
        if (id != HOME) return LocationId.normalizeId(id)
        val homeId = fixedHomeId ?: if (isGeoLocationEnabled) geoLocationInfo.locationId else null
        return LocationId.normalizeIdOrNull(homeId)
    }

    fun resolveHomeId(): String = checkNotNull(resolveId(HOME)) { "home is not defined" }

    /** The city of the location, which is the location itself unless it is a district. */
    fun resolveCityIdOrNull(id: String?): String? {
        val resolvedId = id?.let { resolveId(it) } ?: return null
        val info = LocationInfoCache.getOrNull(resolvedId) ?: return resolvedId
        return if (info.serverInfo.isDistrict()) LocationId.normalizeIdOrNull(info.serverInfo.cityId) else resolvedId
    }

    /** The provider for a request of the location: the one the server picked for it, or the app's choice. */
    fun resolveProviderId(abstractId: String?, requestId: String): String {
        if (WeatherManager.isClientDictatesProvider(requestId) || requestId == WeatherRequest.NOWCASTING) {
            return WeatherManager.resolveProviderId(requestId)
        }
        val info = abstractId?.let { resolveId(it) }?.let { LocationInfoCache.getOrNull(it) }
        return info?.serverInfo?.getProviderId(requestId) ?: WeatherManager.resolveProviderId(requestId)
    }

    /** The provider the user chose for the request, which the location's weather follows; null for the app's choice. */
    fun findSelectedProviderId(locationId: String?, requestId: String): String? = WeatherManager.getProviderId(requestId)

    /** The provider the location gets when none is chosen: the one the server picked for it, or the app's default. */
    fun resolveDefaultProviderId(locationId: String?, requestId: String): String {
        val info = LocationInfoCache.getOrNull(locationId?.let { resolveId(it) })
        return info?.serverInfo?.getProviderId(requestId) ?: WeatherManager.resolveDefaultProviderId(requestId)
    }

    @JvmOverloads
    fun createWeatherRequest(id: String?, requestId: String, providerId: String? = null): WeatherRequest =
        WeatherRequest(checkNotNull(id) { "location id missing" }, requestId, providerId)

    /** The weather record kept for the place the device is at, found in the weather cache. */
    fun findGeoTransientWeatherRecord(requestId: String, callback: (WeatherCacheRecord?) -> Unit) {
        val id = geoLocationInfo.locationId ?: return callback(null)
        WeatherManager.getCache().asyncRequestRecord(createWeatherRequest(id, requestId), callback)
    }

    fun setTransientWeatherRadiusMeters(value: Long) {
        transientWeatherRadiusMeters = value
    }

    /** The task that loads the saved locations; null once they are loaded. */
    fun getLoadTask(): Task? = loadTask

    fun setLoadTask(task: LocationManagerLoadTask?) {
        loadTask = task
    }

    /** Adds the locations after the favourites, in the order given; ids already there are left where they are. */
    fun addRecents(ids: List<String>, isFavorite: Boolean) {
        var index = if (isFavorite) 0 else recentLocations.count { recentLocationMap[it]?.isFavorite == true }
        for (id in ids.map { LocationId.normalizeId(it) }) {
            if (recentLocationMap.containsKey(id)) continue
            recentLocations.add(index++, id)
            recentLocationMap[id] = RecentLocation(isFavorite)
        }
        requestDelta().recents = true
    }

    /** Forgets the locations and the home, as before a load. */
    fun clear() {
        recentLocations = ArrayList()
        recentLocationMap.clear()
        fixedHomeId = null
        selectedId = HOME
        geoLocationInfo.readJson(null, null)
        geoLocationMonitor.readVisitedJson(null)
        ipLocationInfo = null
    }

    fun requestDelta(): Delta = delta ?: Delta().also { delta = it }

    fun apply() {
        AppEnvironment.threadController.checkThread()
        val delta = delta ?: return
        this.delta = null
        repository.scheduleWriteJson()
        onChange.dispatch(delta)
    }

    fun start() {
        AppEnvironment.threadController.checkThread()
        isStarted = true
    }

    /** What changed since the last [apply]. */
    class Delta {
        var home = false
        var selected = false
        var recents = false
    }

    class RecentLocation(var isFavorite: Boolean)

    enum class DefaultLocationsStatus {
        /** The locations of a first run were added. */
        GLOBAL_ADDED,
    }

    companion object {
        const val HOME = "#home"

        /** Degrees with 2 decimals as the servers take them; null outside -90..90. */
        @JvmStatic
        fun formatLatitudeOrNull(latitude: Float): String? = if (latitude in -90f..90f) formatDegrees(latitude) else null

        @JvmStatic
        fun formatLongitudeOrNull(longitude: Float): String? = if (longitude in -180f..180f) formatDegrees(longitude) else null

        private fun formatDegrees(value: Float) = String.format(Locale.US, "%.2f", value)

        /** A latitude or longitude in degrees as the servers take it, e.g. "51.5074"; null for NaN. */
        @JvmStatic
        fun formatEarthCoordinateOrNull(value: Double): String? =
            if (value.isNaN()) null else String.format(Locale.US, "%.4f", value)
    }
}
