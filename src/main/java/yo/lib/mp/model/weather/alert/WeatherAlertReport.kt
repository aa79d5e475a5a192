package yo.lib.mp.model.weather.alert

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * The alerts of a location's current weather, read from {"area": {"name"}, "alerts": [...]}; the
 * JSON is kept as it came, to be cached.
 */
class WeatherAlertReport(val json: JsonObject, locationId: String) {
    class Area(val name: String?)

    val area = Area(JsonUtil.findString(json, "area/name"))
    /**
     * Entries without an id are skipped, so this list may be shorter than the JSON array.
     */
    val alerts: List<WeatherAlert> = JsonUtil.getArray(json, "alerts").orEmpty().mapNotNull { WeatherAlert.readJson(it) }

    init {
        // Each alert learns its location here. Until then its locationId is unset, and reading it
        // throws.
        alerts.forEach { it.locationId = locationId }
    }
}
