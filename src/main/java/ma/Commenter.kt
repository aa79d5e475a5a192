/*
 * Holds a commenter's name and hex, and turns them into and back from a JSON object keyed "name"
 * and "commenterHex".
 */
package ma

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil

/**
 * Someone who comments, as the comments server knows them.
 */
class Commenter(val name: String) {
    var commenterHex: String = ""

    fun toJson() = JsonObject(mapOf("commenterHex" to JsonPrimitive(commenterHex), "name" to JsonPrimitive(name)))

    companion object {
        fun fromJson(json: JsonElement): Commenter {
            // A missing name or hex reads as an empty string, not null.
            val commenter = Commenter(JsonUtil.getStringOrDefault(json, "name", ""))
            commenter.commenterHex = JsonUtil.getStringOrDefault(json, "commenterHex", "")
            return commenter
        }
    }
}
