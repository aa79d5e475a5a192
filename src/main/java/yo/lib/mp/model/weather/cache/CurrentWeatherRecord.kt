/*
 * Caches one current weather reading for a location, along with the alert report that came with
 * it. Record-level JSON passes through doReadJson and doWriteJson, which hold only the alert
 * report under "alertReport", kept as raw JSON. The weather part passes through doReadWeatherJson
 * and doWriteWeatherJson into the MomentWeather.
 */
package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.alert.WeatherAlertReport

/**
 * A cached current weather, with the alerts that came with it.
 */
class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    val weather = MomentWeather()
    var alertReport: WeatherAlertReport? = null

    fun readAlertReportJson(json: JsonObject?) {
        // Null JSON drops any earlier report. Each alert built from the JSON gets this record's
        // location id.
        alertReport = json?.let { WeatherAlertReport(it, locationId) }
    }

    override fun doReadJson(json: JsonObject?) {
        readAlertReportJson(JsonUtil.getJsonObject(json, "alertReport"))
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.put(map, "alertReport", alertReport?.json)
    }

    override fun doReadWeatherJson(json: JsonObject?) {
        weather.readJson(json)
        // Loaded only when weather JSON was given; null also empties the weather.
        isWeatherLoaded = json != null
    }

    override fun doWriteWeatherJson(result: MutableMap<String, JsonElement>?) {
        // checkNotNull throws if no map is passed in.
        weather.writeJson(checkNotNull(result))
    }

    /**
     * The weather is copied through setContent, while the alert report object is shared by both
     * records.
     */
    override fun createCopy(): WeatherCacheRecord = CurrentWeatherRecord(locationId, requestId, providerId).also {
        it.weather.setContent(weather)
        it.alertReport = alertReport
    }
}
