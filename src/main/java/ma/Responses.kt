package ma

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * The new commenter token the server handed out.
 */
class TokenResponse(private val token: String?) {
    fun token() = token

    companion object {
        /**
         * Null when the server sends no commenterToken.
         */
        fun fromJson(json: JsonObject) = TokenResponse(JsonUtil.getString(json, "commenterToken"))
    }
}

/**
 * The commenter a token is signed in as; no commenter when the token is not signed in.
 */
class ProfileResponse(private val success: Boolean, private val commenter: Commenter?) {
    fun isOk() = success

    fun commenter() = commenter

    companion object {
        fun fromJson(json: JsonObject) = ProfileResponse(
            JsonUtil.getBoolean(json, "success", false),
            JsonUtil.getJsonObject(json, "commenter")?.let { Commenter.fromJson(it) }
        )
    }
}

/**
 * The server's answer to a sign-in callback; a refusal carries a message.
 */
class CallbackResponse(private val success: Boolean, private val message: String?) {
    fun isOk() = success

    fun errorMessage() = message

    companion object {
        /**
         * The message is null when the server sends none, also on a refusal.
         */
        fun fromJson(json: JsonObject) = CallbackResponse(JsonUtil.getBoolean(json, "success", false), JsonUtil.getString(json, "message"))
    }
}
