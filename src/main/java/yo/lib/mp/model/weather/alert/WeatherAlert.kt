package yo.lib.mp.model.weather.alert

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil
import time.TimeUtil

/**
 * One weather alert: {"id", "severity", "summary", "description", "instruction", "onset", "ends"}.
 */
class WeatherAlert(val id: String) {
    /** The location of the report the alert came in; set by [WeatherAlertReport]. */
    lateinit var locationId: String
    var severity: String? = null
    var summary: String? = null
    var description: String? = null
    var instruction: String? = null
    var onset = 0L
    var ends = 0L

    /** The end, or a day after the onset when the alert gives no end. */
    val safeExpiredGmt: Long
        get() = if (TimeUtil.isUndefined(ends)) onset + TimeUtil.DAY_MS else ends

    /**
     * An alert with no end lapses a day after its onset. For example, an onset at 10:00 with no
     * end expires at 10:00 the next day.
     */
    fun isExpired(): Boolean = TimeUtil.nowGmt() > safeExpiredGmt

    companion object {
        @JvmStatic
        fun readJson(json: JsonElement): WeatherAlert? {
            // An alert without an id is dropped. Every other field may be missing.
            val alert = WeatherAlert(JsonUtil.getString(json, "id") ?: return null)
            alert.severity = JsonUtil.getString(json, "severity")
            alert.summary = JsonUtil.getString(json, "summary")
            alert.description = JsonUtil.getString(json, "description")
            alert.instruction = JsonUtil.getString(json, "instruction")
            alert.onset = TimeUtil.parseTime(JsonUtil.getString(json, "onset"))
            alert.ends = TimeUtil.parseTime(JsonUtil.getString(json, "ends"))
            return alert
        }
    }
}
