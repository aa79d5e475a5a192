/*
 * Keeps the signed-in commenter and a cache of root comments for one landscape, backed by
 * persisted settings and a comment service. The Google and Huawei login tasks write the token, its
 * timestamp and the commenter as JSON into settings, and then fire changeSignal. signOut removes
 * those entries. requestComments and requestCommentTree replace the cached list, and
 * requestCommentsPage appends to it; postComment and deleteComment edit the cached tree in place.
 * paging.value holds the server's count of root comments and drives pageSize, while
 * paging.isEnabled carries the moderator flag. Blocking calls assert the worker thread, and
 * task-based calls assert the other controller's thread.
 */
package app.comments

import comment.api.CommentApi
import api.CommentService
import core.AppEnvironment
import core.DebugFlags
import core.Logger
import core.Logger as DebugLog
import landscape.tasks.ErrorLog
import ma.Comment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import ma.Commenter
import model.CommenterInfoRequest
import ma.CommentTree
import model.NameUpdateResult
import model.ProfileUpdateRequest
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonResponseTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

class CommentsRepository {
    // Events
    val changeSignal = Signal<CommentsRepository>()

    // Core data
    var currentUser: Commenter? = null
        private set

    /**
     * Root comments, with replies reachable through children. Full loads swap in a new list, while
     * paging, postComment and deleteComment mutate the list in place.
     */
    var comments = mutableListOf<Comment>()
        private set

    /**
     * value is the root count reported by the server, adjusted locally by posts and deletes.
     * isEnabled is the moderator flag for the current commenter.
     */
    val paging = StateHolder()

    // Loading state
    private val useMockData = false
    /**
     * Holds the in-flight comments load. The finish handlers set it back to null, and debug builds
     * refuse to start a second load while it is set.
     */
    private var requestTask: Task? = null
    /**
     * Holds the in-flight sign-in task, following the same rules as requestTask.
     */
    private var loginTask: Task? = null
    private val service by lazy { createCommentService() }
    /**
     * Turns true after the first full load and is never reset, which switches pageSize from its
     * default to the server-capped value.
     */
    private var hasLoadedPages: Boolean = false
    /**
     * Before the first load this is 50. After a load it is capped by the server's total count,
     * e.g. total 12 gives 12. A total of 0 gives 50 again.
     */
    val pageSize: Int
        get() = when {
            paging.value == 0 && hasLoadedPages -> 50
            !hasLoadedPages -> 50
            else -> 50.coerceAtMost(paging.value)
        }

    companion object {

        /**
         * Hands the server's comments and users to a CommentTreeBuilder that knows the current
         * commenter, and returns only the root items.
         */
        fun buildCommentTree(
            response: CommentTree,
            commenter: Commenter?
        ): List<Comment> {
            val builder = CommentTreeBuilder()
            builder.commenter = commenter
            Logger.info(LOG_TAG, "buildCommentTreeFromResponse: ${response.comments.size} comments")
            val now = AppEnvironment.currentTimeMs()
            val result = builder.buildCommentTree(response.comments, response.users)
            Logger.info(LOG_TAG, "buildCommentTreeFromResponse: ${result.size} root items")
            val passed = (AppEnvironment.currentTimeMs() - now) / 1000f
            Logger.info(LOG_TAG, "buildCommentTreeFromResponse: finished after ${passed} ms")
            return result
        }

        /**
         * Read from settings on every access. It is null before login, after signOut, or after a
         * rejected post.
         */
        val commenterToken: String?
            get() = YoModel.settings.getString(KEY_COMMENTER_TOKEN, null)

        private const val KEY_COMMENTER_TOKEN = "commenterToken"
        private const val KEY_COMMENTER_TOKEN_GMT = "commenterTokenGmt"
        private const val KEY_COMMENTER = "commenter"
        private const val KEY_COMMENTER_NAME = "customName"
        private const val LOG_TAG = "CommentsRepository"

        /**
         * A failure carries null comments and a non-null error.
         */
        class CommentsResult(val comments: List<Comment>?, val error: RsError? = null)
    }

    /**
     * Written by setCustomName, which updateProfileName calls only after the server confirms the
     * change.
     */
    fun getCustomName(): String? {
        return YoModel.settings.getString(KEY_COMMENTER_NAME, null)
    }

    /**
     * A failed sign-in only clears loginTask: nothing is stored and no signal fires. On success,
     * the commenter is stored as JSON, which is the form loadCurrentCommenter parses back.
     */
    private fun handleTokenLogin(self: CommentsRepository, signTask: SignWithGoogleTokenTask, e: TaskEvent) {
        self.loginTask = null
        if (!signTask.isSuccess()) return
        val commenter = signTask.commenter
        YoModel.settings.setString(KEY_COMMENTER_TOKEN, signTask.commenterToken)
        YoModel.settings.setLong(KEY_COMMENTER_TOKEN_GMT, AppEnvironment.currentTimeMs())
        YoModel.settings.setString(KEY_COMMENTER, JsonUtil.stringify(commenter.toJson()))
        self.currentUser = commenter
        self.changeSignal.dispatch(self)
    }

    private fun handleHuaweiLogin(self: CommentsRepository, signTask: SignInWithHuaweiToken, e: TaskEvent) {
        self.loginTask = null
        if (!signTask.isSuccess()) return
        val commenter = signTask.commenter
        YoModel.settings.setString(KEY_COMMENTER_TOKEN, signTask.commenterToken)
        YoModel.settings.setLong(KEY_COMMENTER_TOKEN_GMT, AppEnvironment.currentTimeMs())
        YoModel.settings.setString(KEY_COMMENTER, JsonUtil.stringify(commenter.toJson()))
        self.currentUser = commenter
        self.changeSignal.dispatch(self)
    }

    /**
     * Replaces the cache with the first page. A missing tree or root list leaves the previous
     * cache and paging untouched.
     */
    private fun handleCommentsLoaded(self: CommentsRepository, requestTask: DownloadRootCommentsTask, e: TaskEvent) {
        self.requestTask = null
        if (requestTask.commentTree == null || requestTask.rootComments == null) return
        val response = checkNotNull(requestTask.commentTree)
        // The moderator flag is updated only when a commenter is known, so anonymous loads keep
        // the previous value.
        if (self.currentUser != null && self.paging.isEnabled != response.isModerator) {
            self.paging.isEnabled = response.isModerator
            DebugLog.info(LOG_TAG, "requestCommentsAsync: isModerator=${response.isModerator}")
        }
        self.paging.value = response.totalCount
        // Copying into a new ArrayList keeps later in-place edits from touching the task's own
        // list.
        self.comments = ArrayList(checkNotNull(requestTask.rootComments))
        self.hasLoadedPages = true
    }

    /**
     * Appends a further page. A failed task or missing data only clears requestTask and leaves the
     * cache as it was.
     */
    private fun handleNextPageLoaded(self: CommentsRepository, requestTask: DownloadRootCommentsTask, e: TaskEvent) {
        self.requestTask = null
        if (!requestTask.isSuccess()) return
        val response = requestTask.commentTree ?: return
        val newComments = requestTask.rootComments ?: return
        self.paging.value = response.totalCount
        // The new page must not repeat the last cached comment
        check(newComments.isEmpty() || self.comments.lastOrNull() != newComments.last())
        self.comments.addAll(newComments)
        DebugLog.info(LOG_TAG, "requestCommentsWithPaging: total cached items count=${self.comments.size} of ${self.paging.value}")
    }

    /**
     * Touches only the moderator flag. It neither clears requestTask nor changes the cache or the
     * count.
     */
    private fun handleModeratorUpdate(task: DownloadRootCommentsTask, self: CommentsRepository, e: TaskEvent) {
        if (!task.isSuccess()) return
        if (task.commentTree == null) return
        val response = checkNotNull(task.commentTree)
        val isModerator = response.isModerator
        if (isModerator != self.paging.isEnabled) {
            DebugLog.info(LOG_TAG, "updateModeratorStatus: isModerator=${isModerator}")
            self.paging.isEnabled = isModerator
        }
    }

    /**
     * Counts as success only when the response is a JSON object whose result reports success. A
     * missing or non-object response is treated as failure and is not reported, and a failure is
     * reported only when the server sends error text.
     */
    private fun handleUpdateProfileName(jsonTask: JsonResponseTask, self: CommentsRepository, name: String, e: TaskEvent) {
        val json = jsonTask.responseJson()
        var success = false
        if (json != null && json is JsonObject) {
            val result = NameUpdateResult.fromJson(json)
            success = result.success
            if (!success) {
                result.error?.let {
                    ErrorLog.report(Error("Error updating name: $it"))
                }
            }
        }

        DebugLog.info(LOG_TAG, "updateProfileName: success=${success}")

        if (success) {
            // The local name changes only after the server has accepted it.
            self.setCustomName(name)
        }
    }


    private fun createCommentService(): CommentService {
        return CommentService()
    }



    /// TEST IMPLEMENTATION


    private fun createSampleComment(): Comment {
        val comment = Comment()
        comment.time = System.currentTimeMillis()
        comment.hex = "parent 1"
        comment.commenter = Commenter( "Author " + comment.hex)
        comment.type = 1
        comment.setMessage( "Message from " + comment.author)
        return comment
    }

    private fun createSampleReplies(parent: Comment ): MutableList<Comment> {
        val result = mutableListOf<Comment>()
        result.add(parent)
        // Runs from 1 to pageSize - 2, so a pageSize of 50 gives 48 replies. The returned list
        // holds only the parent, and the replies are reached through its children.
        for (i in 1 until pageSize - 1) {
            val comment = Comment()
            comment.time = System.currentTimeMillis()
            comment.hex = "child $i"
            comment.level = parent.level + 1
            comment.parentHex = parent.hex
            comment.commenter = Commenter("Author " + comment.hex)
            comment.type = 1
            comment.setMessage("Reply message $i")
            parent.addChild(comment)
        }
        return result
    }

    /**
     * Blocking call for the worker thread that replaces the cache with the thread containing
     * commentHex. Either service fetch returning null yields an error result and leaves the cache
     * unchanged.
     */
    fun requestCommentTree(landscapeId: String, commentHex: String): CommentsResult {
        DebugLog.info(LOG_TAG, "requestCommentTreeForHex: landscape=${landscapeId}, hex=${commentHex}")
        AppEnvironment.workerThreadController.checkThread()
        val result = if (useMockData) {
            val source = createSampleComment()
            paging.value = pageSize
            createSampleReplies(source)
        } else {
            val rootComment = service.fetchComment(commentHex) ?: return CommentsResult(null, error = RsError("Error"))
            // A comment whose parentHex is "root" is itself a root, so its own replies are
            // fetched. Otherwise the parent's thread is loaded. For example, reply "b" under "a"
            // loads the comments under "a".
            val parentHex = if ("root" == rootComment.parentHex) commentHex else rootComment.parentHex
            // Without a login, the literal "anonymous" is sent as the token.
            val token = commenterToken ?: "anonymous"
            val response = service.fetchComments(token, "/l/$landscapeId", parentHex) ?: return CommentsResult(null, error = RsError("Error"))
            if (currentUser != null) {
                paging.isEnabled = response.isModerator
            }
            paging.value = response.totalCount
            buildCommentTree(response, currentUser)
        }
        this.comments = ArrayList(result)
        // From here on, pageSize is capped by the total just stored.
        hasLoadedPages = true
        return CommentsResult(this.comments)
    }

    /**
     * A cached commenter entry wins over a network fetch, and nothing is fetched without a token.
     * The entry is parsed as JSON, as the writers store it.
     */
    fun loadCurrentCommenter(): Commenter? {
        AppEnvironment.workerThreadController.checkThread()
        val token = commenterToken
        if (token == null) {
            return null
        }
        val s = YoModel.settings.getString(KEY_COMMENTER, null)
        if (s != null) {
            // A cache hit returns without touching the network, even if the server's copy has
            // changed.
            currentUser = Commenter.fromJson(JsonUtil.parse(s))
            return currentUser
        }
        // If the fetch fails or returns no commenter, whatever currentUser already held is
        // returned.
        val response = service.fetchUser(token)
        if (response != null) {
            val commenter = response.commenter()
            if (commenter != null) {
                currentUser = commenter
                YoModel.settings.setString(KEY_COMMENTER, JsonUtil.stringify(commenter.toJson()))
            }
        }
        return currentUser
    }

    /**
     * Starts an asynchronous load of page 1 with the current pageSize, which is 50 before any
     * load. Callers watch the returned task, and the cache is replaced in handleCommentsLoaded.
     */
    fun requestComments(shortLandscapeId: String): Task {
        // This guard applies only in debug builds. Elsewhere a second call overwrites requestTask,
        // and the earlier task's handler still runs and clears the field.
        if (DebugFlags.isDebug && requestTask != null) error("Check failed.")
        val token = commenterToken ?: "anonymous"
        val requestTask = DownloadRootCommentsTask(token, shortLandscapeId, 1, pageSize)
        requestTask.commenter = currentUser
        requestTask.onFinishSignal.add {
            handleCommentsLoaded(this@CommentsRepository, requestTask, it)
        }
        this.requestTask = requestTask
        requestTask.start()
        return requestTask
    }

    /**
     * Loads the next page and appends it to the cache. It must run on threadController's thread
     * and not while another load is tracked.
     */
    fun requestCommentsPage(shortLandscapeId: String): DownloadRootCommentsTask {
        AppEnvironment.threadController.checkThread()
        if (DebugFlags.isDebug && requestTask != null) error("Check failed.")
        // Page number assumes every cached root page was full: with pageSize 50 and 120 cached
        // roots, 120 / 50 + 1 = 3. Roots added locally by postComment shift this count.
        val page = comments.size / pageSize + 1
        DebugLog.info(LOG_TAG, "requestCommentsWithPaging: landscape=$shortLandscapeId, page=$page, size=$pageSize")
        val token = commenterToken ?: "anonymous"
        val requestTask = DownloadRootCommentsTask(token, shortLandscapeId, page, pageSize)
        requestTask.commenter = currentUser
        requestTask.onFinishSignal.add {
            handleNextPageLoaded(this@CommentsRepository, requestTask, it)
        }
        this.requestTask = requestTask
        requestTask.start()
        return requestTask
    }

    /**
     * Blocking fetch of one comment's replies, sent with a fixed token instead of commenterToken.
     * The parent's children are replaced in place, so the cached tree shows them.
     */
    fun requestSubTree(landscapeId: String, parentItem: Comment ): List<Comment>? {
        DebugLog.info(LOG_TAG, "requestSubTree: landscape=$landscapeId, parent=${parentItem.hex}")
        AppEnvironment.workerThreadController.checkThread()
        val s = service.fetchComments("anonymouse", "/l/$landscapeId", parentItem.hex) ?: return null
        val builder = CommentTreeBuilder()
        builder.commenter = currentUser
        val result = builder.buildSubTree(parentItem, s.comments, s.users)
        // The builder must return exactly one item, the parent; any other size throws
        // IllegalStateException.
        check(result.size == 1)
        parentItem.children = result.first().children
        return result
    }

    fun setCustomName(customName: String?) {
        // A null name throws IllegalStateException even though the parameter type allows it.
        checkNotNull(customName)
        DebugLog.info(LOG_TAG, "setting customName ${customName}")
        YoModel.settings.setString(KEY_COMMENTER_NAME, customName)
    }

    /**
     * The result is applied in handleTokenLogin when the task finishes. The returned task lets
     * callers wait for it.
     */
    fun loginWithToken(accessToken: String): Task {
        if (DebugFlags.isDebug && loginTask != null) error("Check failed.")
        val signTask = SignWithGoogleTokenTask(accessToken)
        signTask.onFinishSignal.add {
            handleTokenLogin(this@CommentsRepository, signTask, it)
        }
        this.loginTask = signTask
        signTask.start()
        return signTask
    }

    /**
     * Works like loginWithToken, with the result applied in handleHuaweiLogin.
     */
    fun loginWithHuawei(huaweiIdToken: String): Task {
        if (DebugFlags.isDebug && loginTask != null) error("Check failed.")
        val signTask = SignInWithHuaweiToken(huaweiIdToken)
        signTask.onFinishSignal.add {
            handleHuaweiLogin(this@CommentsRepository, signTask, it)
        }
        this.loginTask = signTask
        signTask.start()
        return signTask
    }

    /**
     * Removes the token, its timestamp and the stored commenter, and clears the moderator flag.
     * The custom name, cached comments and currentUser stay, and no signal fires.
     */
    fun signOut() {
        DebugLog.info(LOG_TAG, "signOut")
        YoModel.settings.remove(KEY_COMMENTER_TOKEN)
        YoModel.settings.remove(KEY_COMMENTER_TOKEN_GMT)
        YoModel.settings.remove(KEY_COMMENTER)
        paging.isEnabled = false
    }

    /**
     * Checks only that the token key is present. A rejected postComment removes the token, so this
     * becomes false afterwards as well.
     */
    fun isLoggedIn(): Boolean {
        return YoModel.settings.contains(KEY_COMMENTER_TOKEN)
    }

    /**
     * Requests page 1 with size 1 just to read isModerator. The task is not kept in requestTask,
     * so it neither trips the debug guard nor is cancelled by cancelRequests.
     */
    fun requestModeratorStatus(shortLandscapeId: String): Task {
        AppEnvironment.threadController.checkThread()
        val token = commenterToken ?: "anonymous"
        val task = DownloadRootCommentsTask(token, shortLandscapeId, 1, 1)
        task.onFinishSignal.add {
            handleModeratorUpdate(task, this@CommentsRepository, it)
        }
        task.start()
        return task
    }

    fun updateProfileName(name: String): Task {
        Logger.info(LOG_TAG, "updateProfileName: ${name}")
        AppEnvironment.threadController.checkThread()
        val message = ProfileUpdateRequest()
        message.token = commenterToken ?: "anonymous"
        message.name = name
        val requestJson = message.toJson()
        val requestTask = JsonResponseTask(CommentApi.profileUrl(), requestJson)
        requestTask.headers = CommentApi.headers()
        requestTask.onFinishSignal.add {
            handleUpdateProfileName(requestTask, this@CommentsRepository, name, it)
        }
        requestTask.start()
        return requestTask
    }

    /**
     * No finish handler is attached. Callers read the response from the returned task, and a null
     * token is passed as it stands.
     */
    fun requestCommenterInfo(commenterHex: String): Task {
        val service = CommentApi.commenterInfoUrl()
        val requestJson = CommenterInfoRequest(commenterToken, commenterHex).toJson()
        val task = JsonResponseTask(
            service,
            requestJson
        )
        task.start()
        return task
    }

    /**
     * Blocking call. It returns false when there is no token or when the service gives no result.
     */
    fun blockCommenter(commenterHex: String, commentHex: String): Boolean {
        DebugLog.info(LOG_TAG, "blockCommenter: comment=${commentHex}")
        AppEnvironment.workerThreadController.checkThread()
        val token = commenterToken ?: return false
        val result = service.blockCommenter(token, commenterHex, commentHex)
        return result?.success ?: false
    }

    /**
     * The service call runs on Dispatchers.IO, and the cache is then edited on the calling thread.
     * The comment is removed locally whatever the server answers, but the root count drops only on
     * confirmed success.
     */
    suspend fun deleteComment(hex: String) : Boolean {
        DebugLog.info(LOG_TAG, "deleteComment: ${hex}")
        AppEnvironment.threadController.checkThread()
        val response = withContext(Dispatchers.IO) {
            val token = commenterToken ?: return@withContext null
            service.removeComment(token, hex)
        }
        // Computed before the loop, because the loop may remove the matching root.
        val isRoot = comments.any { it.hex == hex }
        for (comment in comments ) {
            if (comment.hex == hex) {
                comments.remove(comment)
                // Leaving the loop right after removing keeps the iteration from continuing over
                // the list it just changed.
                break
            }
            // Searches each root's replies in turn and stops at the first removal.
            if (removeCommentFromTree(comment, hex)) break
        }
        val success = if (response != null) {
            if (!response.success) {
                ErrorLog.putString("message", response.message)
                ErrorLog.putString("hex", hex)
                ErrorLog.report(RuntimeException("Error deleting comment"))
            }
            response.success
        } else {
            false
        }
        if (success && isRoot) {
            // Only roots are counted, as in postComment.
            paging.value -= 1
        }
        return success
    }

    /**
     * Depth-first search. The matching child is dropped by assigning a copied children list
     * without it, and true is returned at the first match.
     */
    private fun removeCommentFromTree(comment: Comment, hex: String): Boolean {
        for (child in comment.children) {
            if (child.hex == hex) {
                val list = ArrayList(comment.children)
                list.remove(child)
                comment.children = list
                return true
            }
            if (child.children.isNotEmpty()) {
                if (removeCommentFromTree(child, hex)) return true
            }
        }
        return false
    }

    /**
     * Cancels only the tracked login and comment-load tasks. Moderator, profile and commenter-info
     * tasks keep running.
     */
    fun cancelRequests() {
        loginTask?.let {
            it.cancel()
            loginTask = null
        }
        requestTask?.let {
            it.cancel()
            requestTask = null
        }
    }

    /**
     * Blocking call that needs a stored token, or checkNotNull throws before any request. A null
     * service response returns null and keeps the token. A response without success removes only
     * the token, leaving the stored commenter.
     */
    fun postComment(
        landscapeId: String,
        text: String,
        parentHex: String? = null
    ): Comment? {
        DebugLog.info(LOG_TAG, "postComment: ${landscapeId}")
        AppEnvironment.workerThreadController.checkThread()
        // "root" marks a top-level post, the same marker that requestCommentTree reads in
        // parentHex.
        val targetHex = parentHex ?: "root"
        val token = checkNotNull(commenterToken)
        val response = service.postComment(token, "/l/$landscapeId", text, targetHex) ?: return null
        if (!response.success) {
            DebugLog.info(LOG_TAG, "postComment: removing saved token")
            YoModel.settings.remove(KEY_COMMENTER_TOKEN)
            return null
        }
        // After a successful post, a null currentUser throws IllegalStateException.
        val commenter = checkNotNull(currentUser)
        val builder = CommentTreeBuilder()
        builder.commenter = commenter
        val item = builder.buildComment(commenter, response)
        item.isModerator = paging.isEnabled
        DebugLog.info(LOG_TAG, "postComment: added comment ${response.hex}")

        if (parentHex != null) {
            // A reply's parent must already be in the cached tree, otherwise IllegalStateException
            // is thrown after the server has stored the comment.
            val parent = checkNotNull(findCachedComment(parentHex))
            parent.addChild(item)
        }
        else {
            // The new root goes to the front and raises the total by one, for example from 12 to
            // 13.
            paging.value += 1
            comments.add(0, item)
        }
        return item
    }

    /**
     * Checks each root and then its whole subtree before moving to the next root, and returns the
     * first comment whose hex matches, or null if none does.
     */
    private fun findCachedComment(hex: String): Comment? {
        for (item in comments) {
            if (hex == item.hex) return item
            findInSubtree(item, hex)?.let { return it }
        }
        return null
    }

    private fun findInSubtree(comment: Comment, hex: String): Comment? {
        for (child in comment.children) {
            if (child.hex == hex) return child
            if (child.children.isNotEmpty()) findInSubtree(child, hex)?.let { return it}
        }
        return null
    }
}
