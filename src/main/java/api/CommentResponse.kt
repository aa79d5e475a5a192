package api

import kotlinx.serialization.json.JsonObject
import ma.Comment
import rs.lib.mp.json.JsonUtil

/**
 * The server's answer to a comment call: whether it was done, why not, and the comment it concerns.
 */
class CommentResponse(val success: Boolean, val message: String?, val hex: String?, val comment: Comment?) {
    companion object {
        /**
         * A missing "success" counts as false; a missing message, hex or comment stays null.
         */
        fun fromJson(json: JsonObject) = CommentResponse(
            JsonUtil.getBoolean(json, "success", false),
            JsonUtil.getString(json, "message"),
            JsonUtil.getString(json, "commentHex"),
            JsonUtil.getJsonObject(json, "comment")?.let { Comment.fromJson(it) }
        )
    }
}
