/*
 * Keeps weather alert infos keyed by id in insertion order and tells listeners through onChange
 * when the set has changed. Infos come from readAlertsJson, which replaces the whole map, or from
 * updateWithReport, which adds entries for alert ids not yet present. A change signalled by any
 * subscribed info only marks the set invalid. apply() drops expired infos and then dispatches
 * onChange once if the set was marked invalid since the last apply.
 */
package yo.lib.mp.model.weather

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.SimpleSignal
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.weather.alert.WeatherAlertReport

class WeatherAlertInfoSet {
    @JvmField
    var onChange = SimpleSignal()
    private var isInvalid = false
    var infos: MutableMap<String?, WeatherAlertInfo> = LinkedHashMap()
        private set

    private fun onInfoChange(info: WeatherAlertInfo) {
        invalidate()
    }

    /**
     * Loops over a snapshot of the keys so entries can be removed inside the loop. Each expired
     * info is unsubscribed before it is removed.
     */
    private fun purge() {
        for (key in infos.keys.toList()) {
            val info = infos[key]
            if (info == null || !info.isExpired()) continue
            info.onChange.remove(::onInfoChange)
            infos.remove(key)
        }
    }

    /**
     * Purging alone never marks the set invalid, so dropping expired infos does not by itself
     * dispatch onChange.
     */
    fun apply() {
        purge()
        if (isInvalid) {
            isInvalid = false
            onChange.dispatch()
        }
    }

    /**
     * Each info is replaced by its own copy. The result never subscribes to the copied infos, so
     * their changes do not mark it invalid.
     */
    fun copy(): WeatherAlertInfoSet {
        val result = WeatherAlertInfoSet()
        val newInfos = infos.toMutableMap()
        for ((key, value) in newInfos) {
            newInfos[key] = value.copy()
        }
        result.infos = newInfos
        return result
    }

    /**
     * Builds a fresh map and swaps it in without marking the set invalid. Entries for which
     * readJson returns null are skipped, and for a duplicate id the later entry wins.
     */
    fun readAlertsJson(json: JsonElement?) {
        val alertArray = JsonUtil.getArray(json, "alerts")
        val infoMap = LinkedHashMap<String?, WeatherAlertInfo>()
        if (alertArray != null) {
            for (alertObject in alertArray) {
                val info = WeatherAlertInfo.readJson(alertObject as JsonObject)
                if (info != null) {
                    infoMap[info.id] = info
                    info.onChange.add(::onInfoChange)
                }
            }
        }
        infos = infoMap
    }

    /**
     * A new alert gets an info that expires 24 * 3600 * 1000 = 86,400,000 ms, one day, after its
     * safeExpiredGmt. Every alert in the report, known or new, marks the set invalid, so a
     * non-empty report always leads apply() to dispatch onChange.
     */
    fun updateWithReport(report: WeatherAlertReport?) {
        if (report == null) return
        for (a in report.alerts) {
            if (infos[a.id] == null) {
                val info = WeatherAlertInfo(a.id, a.safeExpiredGmt + 24 * 3600 * 1000)
                info.onChange.add(::onInfoChange)
                infos[a.id] = info
            }
            invalidate()
        }
        apply()
    }

    /**
     * Writes one JSON object per info, in map order, into an array stored under "alerts".
     */
    fun writeAlertsJson(parent: MutableMap<String, JsonElement>) {
        val result = ArrayList<JsonElement>()
        for (e in infos.entries) {
            val o = LinkedHashMap<String, JsonElement>()
            val info = e.value
            info.writeJson(o)
            result.add(JsonObject(o))
        }
        JsonUtil.put(parent, "alerts", JsonArray(result))
    }

    private fun invalidate() {
        isInvalid = true
    }
}
