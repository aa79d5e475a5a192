/*
 * Holds one weather provider id per weather request for one location. The constructor fills the
 * map from that location's cached server info. buildFromJson reads back what writeJson stored: the
 * location id, then each request id next to its provider id. Because buildFromJson goes through
 * the constructor, the cached ids are read first. Saved JSON values then override them, and cached
 * ids fill any requests the JSON lacks. getProvider answers null for a request with no provider.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.location.LocationInfoCache

/**
 * The providers the server picked for the user's first home, kept to be the app's default providers.
 */
class FirstHomeWeatherProviders(private val manager: WeatherManager, val locationId: String?) {
    /**
     * Keyed by request id. Only ids listed in WeatherRequest.WEATHER_REQUESTS are ever put here.
     */
    private val providers = HashMap<String, String>()

    init {
        // Null when the location is not in the cache or has no server info, which leaves the map
        // empty.
        val serverInfo = LocationInfoCache.getOrNull(locationId)?.serverInfo
        for (requestId in WeatherRequest.WEATHER_REQUESTS) {
            serverInfo?.getProviderId(requestId)?.let { providers[requestId] = it }
        }
    }

    fun getProvider(requestId: String): String? = providers[requestId]

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "locationId", locationId)
        for ((requestId, providerId) in providers) JsonUtil.putString(map, requestId, providerId)
    }

    companion object {
        @JvmStatic
        fun buildFromJson(manager: WeatherManager, json: JsonObject?): FirstHomeWeatherProviders? {
            json ?: return null
            val result = FirstHomeWeatherProviders(manager, JsonUtil.getString(json, "locationId"))
            for (requestId in WeatherRequest.WEATHER_REQUESTS) {
                // A request missing from the JSON keeps whatever provider the constructor found
                // for it in the cache.
                JsonUtil.getString(json, requestId)?.let { result.providers[requestId] = it }
            }
            return result
        }
    }
}
