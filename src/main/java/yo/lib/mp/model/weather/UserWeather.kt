/*
 * Keeps the latest weather the user reported and the location it was for. report copies the
 * weather in, marks isSavePending and dispatches onChange with this instance. toJson gives
 * {"locationId", "weather"}, and leaves locationId out before any report.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.event.Signal

/**
 * The weather the user reported for a location; the weather cache saves it with the records.
 */
class UserWeather {
    val onChange = Signal<UserWeather>()
    var locationId: String? = null
        private set
    val weather = MomentWeather()
    /**
     * Only report sets it, to true; nothing here sets it back.
     */
    var isSavePending = false

    fun report(locationId: String, weather: MomentWeather) {
        this.locationId = locationId
        // setContent copies by JSON, so later changes to the caller's instance do not reach this
        // one.
        this.weather.setContent(weather)
        isSavePending = true
        onChange.dispatch(this)
    }

    fun toJson(): JsonElement {
        val map = LinkedHashMap<String, JsonElement>()
        locationId?.let { map["locationId"] = JsonPrimitive(it) }
        map["weather"] = weather.toJson()
        return JsonObject(map)
    }
}
