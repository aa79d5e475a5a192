package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * The location the server found for the device's network address.
 */
class IpLocationInfo {
    var locationId: String? = null

    fun readJson(json: JsonObject) {
        // The id is normalized when read from the file, not when set.
        locationId = LocationId.normalizeIdOrNull(JsonUtil.getString(json, "locationId"))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "locationId", locationId)
    }
}
