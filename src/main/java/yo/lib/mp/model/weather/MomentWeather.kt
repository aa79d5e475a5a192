/*
 * Holds the weather at one moment as mutable fields. readJson fills them from server-format JSON
 * and writeJson turns them back into it. readJson(null) empties every field and sets have to
 * false. setContent copies another instance by a JSON round trip through toJson and readJson, so
 * only what writeJson emits carries over, plus the error. The setters announce nothing: a caller
 * fills the fields, then calls apply to dispatch onChange.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.RsError
import rs.lib.mp.event.SimpleSignal
import rs.lib.mp.json.JsonUtil
import time.TimeUtil
import yo.lib.mp.model.weather.part.Sky
import yo.lib.mp.model.weather.part.WeatherLink
import yo.lib.mp.model.yodata.YoNumber

/**
 * The weather at one moment, in the servers' format:
 * {"updateTime": {"value"}, "provider": {"id"}, "temperature": {"value"}, "visibility": {"value"},
 * "sky": {"clouds": {"value"}, "precipitation": {"mode", "intensity"}}, "wind": {"speed": {"value"}},
 * "water": {"swimmingTemperature": {"value"}}, "link": {"url", "text"}}.
 */
class MomentWeather {
    val updateTime = UpdateTime()
    var providerId: String? = null
    /** True once weather was read. */
    var have = false
        /**
         * Only readJson sets it, to whether it was given JSON at all.
         */
        private set
    val temperature = YoNumber()
    val visibility = YoNumber()
    val sky = Sky()
    val wind = Wind()
    val water = Water()
    /** The provider's link; empty when the provider gave none. */
    var link = WeatherLink()
    var error: RsError? = null
        private set
    val onChange = SimpleSignal()

    class UpdateTime {
        var value = 0L
    }

    /** The wind, its speed in metres a second. */
    class Wind {
        val speed = YoNumber()
    }

    /** The water, the temperature to swim in. */
    class Water {
        val swimmingTemperature = YoNumber()
    }

    /**
     * Reading null resets every weather field. The error is reset separately because readJson
     * never touches it.
     */
    fun clear() {
        readJson(null)
        error = null
    }

    /**
     * When the other has no weather, null is read, so this one is emptied instead of getting the
     * other's leftover fields.
     */
    fun setContent(other: MomentWeather) {
        readJson(if (other.have) other.toJson() else null)
        error = other.error
    }

    fun setError(error: RsError?) {
        this.error = error
    }

    fun apply() {
        onChange.dispatch()
    }

    /**
     * Every field is assigned on each call whether or not its path is present, so no value
     * survives from an earlier read. A missing string path reads as null.
     */
    fun readJson(json: JsonObject?) {
        have = json != null
        updateTime.value = TimeUtil.parseTime(JsonUtil.findString(json, "updateTime/value"))
        providerId = JsonUtil.findString(json, "provider/id")
        // Temperature and visibility sit one level down, so getJsonObject is used. Wind and water
        // numbers sit two levels down and are reached with findObject paths.
        temperature.value = JsonUtil.getFloat(JsonUtil.getJsonObject(json, "temperature"), "value")
        visibility.value = JsonUtil.getFloat(JsonUtil.getJsonObject(json, "visibility"), "value")
        sky.clouds = JsonUtil.findString(json, "sky/clouds/value")
        sky.precipitation.mode = JsonUtil.findString(json, "sky/precipitation/mode")
        sky.precipitation.intensity = JsonUtil.findString(json, "sky/precipitation/intensity")
        wind.speed.value = JsonUtil.getFloat(JsonUtil.findObject(json, "wind/speed"), "value")
        water.swimmingTemperature.value = JsonUtil.getFloat(JsonUtil.findObject(json, "water/swimmingTemperature"), "value")
        // A new WeatherLink is made on each read, so a link object taken earlier keeps its old url
        // and text.
        link = WeatherLink().apply { url = JsonUtil.findString(json, "link/url"); text = JsonUtil.findString(json, "link/text") }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // Builds an object only from pairs whose value is not null, so an absent part leaves no
        // key. For example, mode "rain" with a null intensity gives {"mode":"rain"}.
        fun node(vararg pairs: Pair<String, JsonElement?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to it.second!! })
        fun text(value: String?) = value?.let { JsonPrimitive(it) }
        // A NaN number gives null, and its key is then dropped by node or the caller's let.
        fun number(value: YoNumber) = if (value.isProvided) node("value" to JsonPrimitive(value.value)) else null
        // An empty formatted time becomes null, so updateTime is written as an empty object
        // instead of holding an empty string.
        JsonUtil.put(map, "updateTime", node("value" to text(TimeUtil.formatTime(updateTime.value).ifEmpty { null })))
        JsonUtil.put(map, "provider", providerId?.let { node("id" to text(it)) })
        JsonUtil.put(map, "temperature", number(temperature))
        JsonUtil.put(map, "visibility", number(visibility))
        val precipitation = node("mode" to text(sky.precipitation.mode), "intensity" to text(sky.precipitation.intensity))
        // Sky is always written; with nothing set it holds an empty precipitation object and no
        // clouds key.
        JsonUtil.put(map, "sky", node("clouds" to sky.clouds?.let { node("value" to text(it)) }, "precipitation" to precipitation))
        JsonUtil.put(map, "wind", number(wind.speed)?.let { node("speed" to it) })
        JsonUtil.put(map, "water", number(water.swimmingTemperature)?.let { node("swimmingTemperature" to it) })
        // takeIf passes null when neither url nor text is set, so no empty link object is
        // produced.
        JsonUtil.put(map, "link", node("url" to text(link.url), "text" to text(link.text)).takeIf { it.isNotEmpty() })
    }

    /**
     * LinkedHashMap keeps the keys in the order writeJson puts them.
     */
    fun toJson(): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>().also { writeJson(it) })

    override fun toString(): String =
        "provider=$providerId, updateTime=${TimeUtil.formatTime(updateTime.value)}, temperature=$temperature, $sky" +
            (error?.let { ", error=$it" } ?: "")
}
