package model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil

/**
 * Asks for a commenter's public profile; the token, when there is one, is the asker's.
 */
class CommenterInfoRequest(private val commenterToken: String?, private val commenterHex: String) {
    /**
     * Without a token the key is left out, and the request carries only commenterHex.
     */
    fun toJson() = JsonObject(
        listOfNotNull(commenterToken?.let { "commenterToken" to JsonPrimitive(it) }, "commenterHex" to JsonPrimitive(commenterHex)).toMap()
    )
}

/**
 * Renames the commenter the token is signed in as.
 */
class ProfileUpdateRequest {
    /**
     * Both fields start empty and are sent as they are.
     */
    var token: String = ""
    var name: String = ""

    fun toJson() = JsonObject(mapOf("commenterToken" to JsonPrimitive(token), "name" to JsonPrimitive(name)))
}

/**
 * The result of a rename. A missing "success" reads as false; error is the server's "message", or
 * null when it sends none.
 */
class NameUpdateResult(val success: Boolean, val error: String?) {
    companion object {
        fun fromJson(json: JsonObject) = NameUpdateResult(JsonUtil.getBoolean(json, "success", false), JsonUtil.getString(json, "message"))
    }
}
