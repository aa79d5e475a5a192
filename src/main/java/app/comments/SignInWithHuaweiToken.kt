/*
 * Signs a commenter in by exchanging an identity token for a commenter token and a profile, as a
 * chain of child downloads in one composite task. doInit adds the token download, and its handler
 * stores commenterToken. It then adds a callback request that carries both tokens. When the
 * callback reply is OK, a profile request with the commenter token follows, and its handler fills
 * commenter. Each step is added only from the previous step's success handler, so they run
 * strictly in that order, and a malformed or not-OK reply ends the task through errorFinish.
 */
package app.comments

import core.Logger
import kotlinx.serialization.json.JsonObject
import comment.api.CommentApi
import ma.CallbackResponse
import ma.Commenter
import ma.InfoRequest
import ma.ProfileResponse
import ma.TokenResponse
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonResponseTask
import rs.lib.mp.task.CompositeTask

class SignInWithHuaweiToken(private val huaweiIdToken: String) : CompositeTask() {
    /**
     * Set in the token step before any later step reads it; reading it after a failed first step
     * throws UninitializedPropertyAccessException.
     */
    lateinit var commenterToken: String
    /**
     * Set only when the last step succeeds, so read it only after the whole task has finished
     * successfully.
     */
    lateinit var commenter: Commenter

    override fun doInit() {
        super.doInit()

        downloadCommenterToken()
    }

    private fun downloadCommenterInfo() {
        Logger.info("SignInWithHuaweiToken", "downloadCommenterInfo: ...")
        // commenterToken is always set by now, because this method is reached only after the token
        // and callback steps have both succeeded.
        val request = InfoRequest(commenterToken)
        val json = request.toJson()
        val task = JsonResponseTask(CommentApi.commenterInfoUrl(), json)
        task.onFinishSignal.add {
            handleDownloadCommenterInfoResult(task)
        }
        task.headers = CommentApi.headers()
        add(task)
    }

    private fun downloadCommenterToken() {
        Logger.info("SignInWithHuaweiToken", "downloadCommenterToken: ...")
        val task = JsonDownloadTask(CommentApi.commenterTokenUrl())
        task.headers = CommentApi.headers()
        task.onFinishSignal.add {
            handleDownloadCommenterTokenResult(task)
        }
        add(task, false, "successive")
    }

    private fun handleDownloadCommenterInfoResult(task: JsonResponseTask) {
        val success = task.isSuccess()
        Logger.info("SignInWithHuaweiToken", "handleDownloadCommenterInfoResult: $success")
        // A failed download returns without errorFinish, leaving the outcome to the composite
        // task.
        if (!success) return
        val json = task.responseJson()
        if (json == null || json !is JsonObject) {
            errorFinish(RsError("error", "Error getting profile"))
            return
        }
        val response = ProfileResponse.fromJson(json)
        // Both a not-OK status and an OK reply without a profile end the task with the same error.
        if (!response.isOk() || response.commenter() == null) {
            errorFinish(RsError("error", "Profile missing in response"))
            return
        }

        commenter = checkNotNull(response.commenter())

    }

    private fun handleDownloadCommenterTokenResult(task: JsonDownloadTask) {
        val success = task.isSuccess()
        Logger.info("SignInWithHuaweiToken", "handleDownloadCommenterTokenResult: $success")
        if (!success) return
        val json = task.json
        if (json == null || json !is JsonObject) {
            errorFinish(RsError("error", "Error getting token"))
            return
        }
        val response = TokenResponse.fromJson(json)
        // A missing token ends the task before the callback step is ever added.
        if (response.token() == null) {
            errorFinish(RsError("error", "No token in response"))
            return
        }

        commenterToken = checkNotNull(response.token())
        sendHuaweiCallback()
    }


    private fun handleSendHuaweiCallbackResult(task: JsonDownloadTask) {
        val success = task.isSuccess()
        Logger.info("SignInWithHuaweiToken", "handleSendHuaweiCallbackResult: $success")
        if (!success) return
        // Unlike the token step, only the object view of the reply is used here; null means there
        // is no usable reply.
        val json = task.jsonObject
        if (json == null) {
            errorFinish(RsError("error", "Not json response"))
            return
        }
        val response = CallbackResponse.fromJson(json)
        if (!response.isOk()) {
            errorFinish(RsError("error", response.errorMessage() ?: "Error response"))
            return
        }
        //sign in successful
        downloadCommenterInfo()
    }

    private fun sendHuaweiCallback() {
        Logger.info("SignInWithHuaweiToken", "sendHuaweiCallback: ...")
        // The URL carries both the commenter token just stored and the identity token from the
        // constructor.
        val url = CommentApi.huaweiCallbackUrl(commenterToken, huaweiIdToken)
        val task = JsonDownloadTask(url)
        task.onFinishSignal.add {
            handleSendHuaweiCallbackResult(task)
        }
        add(task, false, "successive")
    }
}
