/*
 * Fetches one page of top-level comments for a landscape and turns the reply into a comment tree
 * and a list of root comments, as child steps of one composite task. doInit checks the paging
 * values and adds the download step. When that step finishes, its handler parses the reply into
 * commentTree. If the tree has comments, the handler then adds a coroutine step that builds
 * rootComments. Set commenter before the task runs, because the build step reads it.
 */
package app.comments

import core.AppEnvironment
import core.DebugFlags
import core.Logger
import kotlinx.serialization.json.JsonObject
import landscape.tasks.ErrorLog
import comment.api.CommentApi
import ma.Comment
import ma.CommentTree
import ma.CommentsQuery
import ma.Commenter
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonResponseTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.CoroutineTask

class DownloadRootCommentsTask(
    private val commenterToken: String,
    private val shortLandscapeId: String,
    private val pageNumber: Int,
    private val pageSize: Int
) : CompositeTask() {
    /**
     * Set from any JSON object reply, even one with no comments; stays null if the download fails
     * or the reply is not an object.
     */
    var commentTree: CommentTree? = null
        private set
    /**
     * Sent as the sort on every query.
     */
    private var sortOrder = "newest"
    var commenter: Commenter? = null
    /**
     * Stays null when the tree is empty or the build step fails, so a finished task does not
     * guarantee a list here.
     */
    var rootComments: List<Comment>? = null
        private set

    /**
     * Reads owner.commenter when the step runs, not when it is created.
     */
    private class BuildCommentTreeTask(
        private val tree: CommentTree,
        private val owner: DownloadRootCommentsTask
    ) : CoroutineTask(AppEnvironment.coroutineScope) {
        lateinit var result: List<Comment>

        override fun doRun() {
            result = CommentsRepository.buildCommentTree(tree, owner.commenter)
        }
    }

    override fun doInit() {
        super.doInit()
        AppEnvironment.threadController.checkThread()
        Logger.debug("DownloadRootCommentsTask", "doInit: lid=$shortLandscapeId")
        // In debug builds error() throws IllegalStateException and stops init; otherwise the
        // problem is only reported, and the negative value still goes into the query.
        if (pageNumber < 0) {
            val message = "Negative page number - $pageNumber"
            if (DebugFlags.isDebug) error(message)
            ErrorLog.report(IllegalArgumentException(message))
        }
        if (pageSize < 0) {
            val message = "Negative page size - $pageSize"
            if (DebugFlags.isDebug) error(message)
            ErrorLog.report(IllegalArgumentException(message))
        }
        downloadRootComments()
    }

    private fun buildCommentTree(tree: CommentTree) {
        Logger.debug("DownloadRootCommentsTask", "buildCommentTree: ...")
        val task = BuildCommentTreeTask(tree, this)
        // Only a successful build replaces rootComments; a failed one leaves it untouched.
        task.onFinishSignal.add {
            if (task.isSuccess()) {
                Logger.debug("DownloadRootCommentsTask", "buildCommentTree: root comment count ${task.result.size}")
                rootComments = task.result
            }
        }
        add(task)
    }

    private fun downloadRootComments() {
        Logger.debug("DownloadRootCommentsTask", "downloadRootComments: ...")
        val query = CommentsQuery()
        query.setCommenterToken(commenterToken)
        query.setLandscapeId(CommentApi.resolveLandscapeId(shortLandscapeId))
        query.setPage(pageNumber)
        query.setPageSize(pageSize)
        query.setSort(sortOrder)
        val task = JsonResponseTask(CommentApi.commentsUrl(), query.toJson())
        task.headers = CommentApi.headers()
        task.onFinishSignal.add {
            handleDownloadRootComments(task)
        }
        add(task)
    }

    private fun handleDownloadRootComments(task: JsonResponseTask) {
        Logger.debug("DownloadRootCommentsTask", "handleDownloadRootComments")
        val success = task.isSuccess()
        Logger.info("DownloadRootCommentsTask", "handleDownloadCommenterInfoResult: $success")
        // On failure nothing is stored and no errorFinish is raised here; the outcome is left to
        // the composite task.
        if (!success) return
        val json = task.responseJson()
        if (json == null || json !is JsonObject) {
            errorFinish(RsError("error", "Error getting comments"))
            return
        }
        val tree = CommentTree.fromJson(json)
        commentTree = tree
        // An empty tree ends the chain here, so no build step is added and rootComments stays
        // null.
        if (tree.comments.isEmpty()) return
        buildCommentTree(tree)
    }
}
