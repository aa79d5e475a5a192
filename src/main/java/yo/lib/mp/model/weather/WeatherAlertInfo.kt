/*
 * Tracks whether one alert was read, with the alert's id and expiry time. Setting isRead to a new
 * value only marks the info invalid. apply then dispatches onChange once and clears the mark.
 * Several changes followed by one apply give one dispatch, and an apply with no change gives none.
 * writeJson stores the id, expiry and read flag; readJson returns null when the id is missing.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import time.TimeUtil

/**
 * What the app keeps of an alert the user was shown: whether it was read, until it expires.
 * A change is told through [onChange] by [apply].
 */
class WeatherAlertInfo(val id: String?, val expireGmt: Long) {
    val onChange = Signal<WeatherAlertInfo>()
    private var isInvalid = false
    var isRead = false
        set(value) {
            // Writing the value it already holds marks nothing, so a later apply stays silent.
            if (field == value) return
            field = value
            isInvalid = true
        }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch(this)
    }

    /**
     * Not yet expired at exactly expireGmt; only a later time counts.
     */
    fun isExpired(): Boolean = TimeUtil.nowGmt() > expireGmt

    /**
     * When isRead is true, the setter marks the copy invalid, so the copy's first apply
     * dispatches.
     */
    fun copy(): WeatherAlertInfo = WeatherAlertInfo(id, expireGmt).also { it.isRead = isRead }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "id", id)
        JsonUtil.putString(map, "expireGmt", TimeUtil.formatTime(expireGmt))
        JsonUtil.setBoolean(map, "read", isRead, false)
    }

    companion object {
        @JvmStatic
        fun readJson(json: JsonObject): WeatherAlertInfo? {
            val id = JsonUtil.getString(json, "id") ?: return null
            val info = WeatherAlertInfo(id, TimeUtil.parseTime(JsonUtil.getString(json, "expireGmt")))
            // As in copy, a stored true marks the new info invalid until its first apply.
            info.isRead = JsonUtil.getBoolean(json, "read", false)
            return info
        }
    }
}
