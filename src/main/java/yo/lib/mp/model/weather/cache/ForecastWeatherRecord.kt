/*
 * Caches a forecast or a nowcasting for one location and request. Weather JSON is read into a list
 * of WeatherIntervals, sorted by start and chained through next. The same JSON shape is written
 * back, so createCopy can rebuild a record by round trip. Nowcasting arrives in a different shape
 * and is read by readNowcastingJson. Only the url goes through the record-level doReadJson and
 * doWriteJson.
 */
package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil
import time.TimeUtil
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.part.WeatherLink

/**
 * A cached forecast (or nowcasting): its intervals in time order, each linked to the next, in the
 * format {"updateTime": {"value"}, "link", "intervals": {"interval": [{"start", "end", weather...}]}}.
 */
class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String) :
    WeatherCacheRecord(locationId, requestId, providerId) {
    /**
     * Sorted by start, and each interval's next is set to the following one. The last keeps the
     * next it was created with.
     */
    var intervals: List<WeatherInterval> = emptyList()
        private set
    var updateTime = 0L
        private set
    var link = WeatherLink()
        private set
    /** The url the forecast was downloaded from. */
    var url: String? = null

    /** The end of the last interval; 0 without intervals. */
    val finish: Long
        get() = intervals.lastOrNull()?.end ?: 0L

    /**
     * Hands the JSON to the inherited readWeatherJson.
     */
    fun readForecastJson(json: JsonObject?) {
        readWeatherJson(json)
    }

    /** Nowcasting comes as {"provider": {"id"}, "interval": [...]} beside the current weather. */
    fun readNowcastingJson(weatherNode: JsonObject?, nowcastingNode: JsonObject) {
        // The provider comes from the nowcasting node. The update time comes from the current
        // weather node, since the nowcasting node carries none of its own.
        sourceProviderId = JsonUtil.findString(nowcastingNode, "provider/id")
        // Must be set before readIntervals, because each interval copies updateTime as it is
        // built.
        updateTime = TimeUtil.parseTime(JsonUtil.findString(weatherNode, "updateTime/value"))
        readIntervals(JsonUtil.getArray(nowcastingNode, "interval"))
        // Marked loaded even when there is no interval array, which leaves the list empty.
        isWeatherLoaded = true
    }

    override fun doReadJson(json: JsonObject?) {
        url = JsonUtil.getString(json, "url")
    }

    override fun doWriteJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "url", url)
    }

    override fun doReadWeatherJson(json: JsonObject?) {
        // Set first for the same reason as in readNowcastingJson: the intervals copy it.
        updateTime = TimeUtil.parseTime(JsonUtil.findString(json, "updateTime/value"))
        link = WeatherLink().apply { url = JsonUtil.findString(json, "link/url"); text = JsonUtil.findString(json, "link/text") }
        readIntervals(JsonUtil.findArray(json, "intervals/interval"))
        // Null JSON empties the intervals and leaves the record not loaded.
        isWeatherLoaded = json != null
    }

    private fun readIntervals(array: JsonArray?) {
        // Array entries that are not objects are dropped. Each node's start and end are read, and
        // its remaining weather keys go to the interval's MomentWeather.
        val list = array.orEmpty().mapNotNull { it as? JsonObject }.map { node ->
            WeatherInterval().apply {
                start = TimeUtil.parseTime(JsonUtil.getString(node, "start"))
                end = TimeUtil.parseTime(JsonUtil.getString(node, "end"))
                requestId = this@ForecastWeatherRecord.requestId
                // Each interval gets the record's update time as it stands during this read.
                updateTime = this@ForecastWeatherRecord.updateTime
                weather.readJson(node)
            }
        }.sortedBy { it.start }
        // Links each interval to the one after it. For example, starts at 6 h, 0 h and 12 h sort
        // to 0, 6, 12 and link 0→6→12.
        list.zipWithNext { a, b -> a.next = b }
        intervals = list
    }

    /**
     * Writes the same shape doReadWeatherJson reads, which createCopy relies on.
     */
    override fun doWriteWeatherJson(result: MutableMap<String, JsonElement>?) {
        val map = checkNotNull(result)
        map["updateTime"] = JsonObject(mapOf("value" to JsonPrimitive(TimeUtil.formatTime(updateTime))))
        // A link with neither url nor text is written as an empty object.
        map["link"] = JsonObject(listOfNotNull(link.url?.let { "url" to JsonPrimitive(it) }, link.text?.let { "text" to JsonPrimitive(it) }).toMap())
        val array = intervals.map { interval ->
            val node = LinkedHashMap<String, JsonElement>()
            node["start"] = JsonPrimitive(TimeUtil.formatTime(interval.start))
            node["end"] = JsonPrimitive(TimeUtil.formatTime(interval.end))
            // The weather keys go into the same node as start and end, where readIntervals reads
            // them back with weather.readJson(node).
            interval.weather.writeJson(node)
            JsonObject(node)
        }
        map["intervals"] = JsonObject(mapOf("interval" to JsonArray(array)))
    }

    /**
     * The intervals are rebuilt from this record's JSON, so the copy shares no interval objects.
     * The url and source provider id are set directly.
     */
    override fun createCopy(): WeatherCacheRecord = ForecastWeatherRecord(locationId, requestId, providerId).also {
        it.readWeatherJson(toJson()[KEY_WEATHER] as? JsonObject)
        it.url = url
        it.sourceProviderId = sourceProviderId
    }
}
