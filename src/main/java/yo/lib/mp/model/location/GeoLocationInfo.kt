package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.SimpleSignal
import rs.lib.mp.json.JsonUtil

/**
 * What is known of the place the device is at: its location, the landscape bound to it and the
 * weather providers chosen for it. Changes are announced through [onChange] by [apply].
 */
class GeoLocationInfo {
    var locationId: String? = null
        set(value) {
            if (field != value) isInvalid = true
            field = value
        }
    var landscapeId: String? = null
        set(value) {
            if (field != value) isInvalid = true
            field = value
        }
    /** The geo landscape wins over the landscape of the home location. */
    var landscapeOverridesLocation = false
    val onChange = SimpleSignal()
    private val providerIds = HashMap<String, String>()
    private var isInvalid = false

    fun getProviderId(requestId: String): String? = providerIds[requestId]

    fun setProviderId(requestId: String, providerId: String?) {
        // Setting the same id again, or removing one that isn't set, marks nothing.
        if (providerIds[requestId] == providerId) return
        // A null id removes the entry.
        if (providerId == null) providerIds.remove(requestId) else providerIds[requestId] = providerId
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch()
    }

    /** Reads the saved info; the last known one stands in when there is no current one. */
    fun readJson(json: JsonObject?, lastJson: JsonObject?) {
        // The current info wins whole; the last info isn't merged into it.
        val node = json ?: lastJson
        locationId = JsonUtil.getString(node, "locationId")
        landscapeId = JsonUtil.getString(node, "landscapeId")
        landscapeOverridesLocation = JsonUtil.getBoolean(node, "landscapeOverridesLocation", false)
        providerIds.clear()
        // Keys are "currentProviderId" and "forecastProviderId"; other provider keys in the file
        // are not read.
        for (requestId in REQUEST_IDS) JsonUtil.getString(node, requestId + "ProviderId")?.let { providerIds[requestId] = it }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "locationId", locationId)
        JsonUtil.putString(map, "landscapeId", landscapeId)
        JsonUtil.setBoolean(map, "landscapeOverridesLocation", landscapeOverridesLocation, false)
        for (requestId in REQUEST_IDS) JsonUtil.putString(map, requestId + "ProviderId", providerIds[requestId])
    }

    private companion object {
        val REQUEST_IDS = listOf("current", "forecast")
    }
}
