package ma

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * A comment on a landscape page. Replies hang in [children], one [level] below their parent.
 */
class Comment {
    var hex: String = ""
    var commenterHex: String = ""
    /** [ROOT] for a comment on the page itself. */
    var parentHex: String = ROOT
    var time: Long = 0
    var type: Int = 0
    var level: Int = 0
    var commenter: Commenter? = null
    var markdown: String = ""
        private set
    /** Set when the reader moderates the page, so the comment may be deleted. */
    var isModerator = false
    /** Set when the signed-in commenter wrote the comment. */
    var isOwn = false
    var children: List<Comment> = emptyList()

    val author: String
        get() = commenter?.name ?: ""

    fun setMessage(markdown: String) {
        this.markdown = markdown
    }

    /**
     * The child's parent and level are set from this comment. Grandchildren added earlier keep
     * their old levels. A new list is built, so a list handed out before stays as it was.
     */
    fun addChild(comment: Comment) {
        comment.parentHex = hex
        comment.level = level + 1
        children = children + comment
    }

    override fun toString() = "Comment(hex=$hex, parent=$parentHex, level=$level, children=${children.size})"

    companion object {
        const val ROOT = "root"
        const val TYPE_COMMENT = 1

        /**
         * Missing fields take their defaults. The type is always TYPE_COMMENT. The commenter,
         * level, children and the moderator and own flags are not read from the JSON.
         */
        fun fromJson(json: JsonObject): Comment {
            val comment = Comment()
            comment.hex = JsonUtil.getStringOrDefault(json, "commentHex", "")
            comment.commenterHex = JsonUtil.getStringOrDefault(json, "commenterHex", "")
            // A comment without a parent is taken as a comment on the page.
            comment.parentHex = JsonUtil.getStringOrDefault(json, "parentHex", ROOT)
            comment.time = JsonUtil.getLong(json, "creationDate", 0)
            comment.type = TYPE_COMMENT
            comment.setMessage(JsonUtil.getStringOrDefault(json, "markdown", ""))
            return comment
        }
    }
}
