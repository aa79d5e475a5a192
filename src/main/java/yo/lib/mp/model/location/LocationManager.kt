package yo.lib.mp.model.location

import core.AppEnvironment
import java.util.Locale
import rs.lib.mp.task.Task
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * The user's locations: the home (fixed, or where the device is) and the selected one; it resolves
 * abstract ids such as "#home" to location ids.
 */
class LocationManager {
    /** The home the user fixed; null while the home follows the device. */
    var fixedHomeId: String? = null
    var isGeoLocationEnabled = false
    var selectedId: String = HOME
    val geoLocationInfo = GeoLocationInfo()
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

    /** The provider the location gets when none is chosen: the one the server picked for it, or the app's default. */
    fun resolveDefaultProviderId(locationId: String?, requestId: String): String {
        val info = LocationInfoCache.getOrNull(locationId?.let { resolveId(it) })
        return info?.serverInfo?.getProviderId(requestId) ?: WeatherManager.resolveDefaultProviderId(requestId)
    }

    @JvmOverloads
    fun createWeatherRequest(id: String, requestId: String, providerId: String? = null): WeatherRequest =
        WeatherRequest(id, requestId, providerId)

    /** The weather record kept for the place the device is at, found in the weather cache. */
    fun findGeoTransientWeatherRecord(requestId: String, callback: (WeatherCacheRecord?) -> Unit) {
        val id = geoLocationInfo.locationId ?: return callback(null)
        WeatherManager.getCache().asyncRequestRecord(createWeatherRequest(id, requestId), callback)
    }

    fun setTransientWeatherRadiusMeters(value: Long) {
        transientWeatherRadiusMeters = value
    }

    /** The task that loads the saved locations; none while nothing is saved. */
    fun getLoadTask(): Task? = null

    fun start() {
        AppEnvironment.threadController.checkThread()
        isStarted = true
    }

    companion object {
        const val HOME = "#home"

        /** A latitude or longitude in degrees as the servers take it, e.g. "51.5074"; null for NaN. */
        @JvmStatic
        fun formatEarthCoordinateOrNull(value: Double): String? =
            if (value.isNaN()) null else String.format(Locale.US, "%.4f", value)
    }
}
