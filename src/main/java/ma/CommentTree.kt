package ma

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * A list of comments as the server sends it: flat, with the commenters by their hex.
 * [totalCount] counts the page's root comments on the server, not the ones in [comments].
 */
class CommentTree(
    val comments: List<Comment>,
    val users: Map<String, Commenter>,
    val isModerator: Boolean,
    val totalCount: Int
) {
    companion object {
        fun fromJson(json: JsonObject): CommentTree {
            // Entries that are not JSON objects are skipped. The comments stay flat; they are not
            // linked into children here.
            val comments = JsonUtil.getArray(json, "comments")?.mapNotNull { (it as? JsonObject)?.let(Comment::fromJson) }
            // Commenters are keyed by the hex the server sends. A missing array or object gives an
            // empty list or map.
            val users = JsonUtil.getJsonObject(json, "commenters")?.mapValues { Commenter.fromJson(it.value) }
            return CommentTree(
                comments ?: emptyList(),
                users ?: emptyMap(),
                JsonUtil.getBoolean(json, "isModerator", false),
                JsonUtil.getInt(json, "totalCount", 0)
            )
        }
    }
}
