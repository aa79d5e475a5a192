/*
 * writeJson fills a map that the caller owns and turns into the object that readJson later reads
 * back.
 */
package support

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil

/**
 * Writes an error as JSON {id, message, details} and reads it back.
 */
object RsErrorJson {
    @JvmStatic
    fun readJson(json: JsonObject): RsError? {
        // An object without an id reads as no error; message and details may be absent and stay
        // null.
        val id = JsonUtil.getString(json, "id") ?: return null
        return RsError(id, JsonUtil.getString(json, "message"), JsonUtil.getString(json, "details"))
    }

    @JvmStatic
    fun writeJson(error: RsError, map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "id", error.id)
        JsonUtil.putString(map, "message", error.message)
        JsonUtil.putString(map, "details", error.details)
    }
}
