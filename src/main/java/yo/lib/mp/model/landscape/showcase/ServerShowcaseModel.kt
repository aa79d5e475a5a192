/*
 * Turns the server's showcase JSON into groups of landscapes through fromJson, which walks each
 * group in "groups" and each entry in its "landscapes". A missing "groups" or "landscapes" array
 * reads as an empty list, so the model is always built.
 */
package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil

/**
 * The showcase as the landscape server sends it:
 * {"version_timestamp": "...", "groups": [{"name", "is_premium", "landscapes": [{"id", "is_premium"?}]}]}.
 */
class ServerShowcaseModel(val versionTimestamp: String?, val groups: List<Group>) {
    class Group(val name: String?, val isPremium: Boolean, val landscapes: List<Landscape>)

    /** A landscape without its own premium flag has [isPremium] null. */
    class Landscape(val id: Any, val isPremium: Boolean?)

    companion object {
        @JvmStatic
        fun fromJson(json: JsonElement): ServerShowcaseModel {
            val groups = JsonUtil.getArray(json, "groups").orEmpty().map { group ->
                val landscapes = JsonUtil.getArray(group, "landscapes").orEmpty().map {
                    // An id that is missing or is not a JSON primitive gets the fallback on this
                    // line.
                    val id = (JsonUtil.getElement(it, "id") as? JsonPrimitive)?.content ?: ""
                    // The key's presence decides null against a value. {"id":"x"} gives null,
                    // while {"is_premium":true} gives true.
                    val premium = JsonUtil.getElement(it, "is_premium")?.let { _ -> JsonUtil.getBoolean(it, "is_premium", false) }
                    Landscape(id, premium)
                }
                // A group without "is_premium" counts as not premium.
                Group(JsonUtil.getString(group, "name"), JsonUtil.getBoolean(group, "is_premium", false), landscapes)
            }
            return ServerShowcaseModel(JsonUtil.getString(json, "version_timestamp"), groups)
        }
    }
}
