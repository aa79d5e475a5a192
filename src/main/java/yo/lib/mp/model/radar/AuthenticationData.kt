package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil

/**
 * The radar server's access token: {"access_token", "expires_in" (seconds), "token_type"}.
 */
class AuthenticationData(val accessToken: String?, val expiresIn: Long) {
    /** When the token was received. */
    var timestamp = 0L
    var authHeaderValue: String? = null

    companion object {
        @JvmStatic
        fun parseJson(json: JsonElement): AuthenticationData? {
            // A reply without a token gives null. A missing "expires_in" gives 0.
            val token = JsonUtil.getString(json, "access_token") ?: return null
            return AuthenticationData(token, JsonUtil.getLong(json, "expires_in", 0L))
        }
    }
}
