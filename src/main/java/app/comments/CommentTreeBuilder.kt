package app.comments

import api.CommentResponse
import ma.Comment
import ma.Commenter

/**
 * Turns the server's flat comment lists into trees: each comment goes under its parent, and a
 * comment whose parent is not in the list is a root. Comments of [commenter] are marked as own.
 */
class CommentTreeBuilder {
    var commenter: Commenter? = null

    /**
     * Commenter, own mark and type are set on every comment before linking; a commenter missing
     * from users stays null.
     */
    fun buildCommentTree(comments: List<Comment>, users: Map<String, Commenter>): List<Comment> {
        comments.forEach { prepare(it, users) }
        return link(comments)
    }

    /**
     * Builds the replies below [parent]; the list may hold the parent itself, which is then
     * replaced by [parent]. The result is [parent] alone when every comment descends from it.
     */
    fun buildSubTree(parent: Comment, comments: List<Comment>, users: Map<String, Commenter>): List<Comment> {
        // Old children are dropped; link sets them afresh.
        parent.children = emptyList()
        // The parent's copy in the list is left out, so the replies attach to the given parent
        // object.
        val replies = comments.filter { it.hex != parent.hex }
        replies.forEach { prepare(it, users) }
        return link(listOf(parent) + replies)
    }

    /** The comment that the server made of a post by [commenter]. */
    fun buildComment(commenter: Commenter, response: CommentResponse): Comment {
        val comment = checkNotNull(response.comment)
        comment.commenter = commenter
        // Compared by hex with the builder's commenter.
        comment.isOwn = commenter.commenterHex == this.commenter?.commenterHex
        return comment
    }

    private fun prepare(comment: Comment, users: Map<String, Commenter>) {
        comment.commenter = users[comment.commenterHex]
        comment.isOwn = comment.commenterHex == commenter?.commenterHex
        comment.type = Comment.TYPE_COMMENT
    }

    private fun link(comments: List<Comment>): List<Comment> {
        // With a duplicate hex, associateBy keeps the last comment.
        val byHex = comments.associateBy { it.hex }
        // A comment whose parentHex is not in the list is a root, e.g. a reply to a comment
        // outside the list. Comments whose parents form a cycle are never roots and are left out.
        val roots = comments.filter { byHex[it.parentHex] == null }
        val replies = comments.filter { byHex[it.parentHex] != null }.groupBy { it.parentHex }
        // Levels are relative: each reply is one deeper than its parent, and roots keep the level
        // they have.
        fun attach(comment: Comment) {
            comment.children = replies[comment.hex] ?: emptyList()
            comment.children.forEach {
                it.level = comment.level + 1
                attach(it)
            }
        }
        roots.forEach { attach(it) }
        return roots
    }
}
