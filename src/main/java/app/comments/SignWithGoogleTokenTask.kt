/*
 * Signs a commenter in with an access token given to the constructor, as a chain of child steps in
 * one composite task. doInit adds the commenter-token download. Its success handler stores
 * commenterToken and adds a callback task, built by SignInApi, that carries both tokens. A
 * successful callback adds the profile request, whose handler fills commenter. Each step starts
 * only from the previous step's handler, so the order is fixed, and malformed replies end the task
 * through errorFinish.
 */
package app.comments

import core.AppEnvironment
import core.Logger
import g7.SendCallbackTask
import g7.SignInApi
import kotlinx.serialization.json.JsonObject
import comment.api.CommentApi
import ma.Commenter
import ma.InfoRequest
import ma.ProfileResponse
import ma.TokenResponse
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonResponseTask
import rs.lib.mp.task.CompositeTask

class SignWithGoogleTokenTask(private val accessToken: String) : CompositeTask() {
    /**
     * Assigned in the token step; later steps read it, so they must not start before that step
     * succeeds.
     */
    lateinit var commenterToken: String
    /**
     * Set only by the profile step; reading it after a failed run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var commenter: Commenter

    override fun doInit() {
        super.doInit()
        AppEnvironment.threadController.checkThread()
        downloadCommenterToken()

        // Registered after the first download was added. It logs the overall outcome.
        onFinishSignal.add {
            Logger.info("SignWithGoogleTokenTask", "onFinish: ${isSuccess()}")
        }

    }

    private fun downloadCommenterInfo() {
        Logger.info("SignWithGoogleTokenTask", "downloadCommenterInfo: ...")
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
        Logger.info("SignWithGoogleTokenTask", "downloadCommenterToken: ...")
        val task = JsonDownloadTask(CommentApi.commenterTokenUrl())
        task.headers = CommentApi.headers()
        task.onFinishSignal.add {
            handleDownloadCommenterTokenResult(task)
        }
        add(task, false, "successive")
    }

    private fun handleDownloadCommenterInfoResult(task: JsonResponseTask) {
        val success = task.isSuccess()
        Logger.info("SignWithGoogleTokenTask", "handleDownloadCommenterInfoResult: $success")
        // A failed request returns without errorFinish, leaving the outcome to the composite task.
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
        Logger.info("SignWithGoogleTokenTask", "handleDownloadCommenterTokenResult: $success")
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
        // Passes the stored commenter token and the constructor's access token, which together
        // form the callback URL.
        sendGoogleCallback(commenterToken, accessToken)
    }


    private fun handleSendGoogleCallbackResult(task: SendCallbackTask) {
        val success = task.isSuccess()
        Logger.info("SignWithGoogleTokenTask", "handleSendGoogleCallbackResult: $success")
        // Only success is checked; the callback reply body is not inspected before the profile
        // request starts.
        if (!success) return


        downloadCommenterInfo()

    }

    private fun sendGoogleCallback(token: String, googleAccessToken: String) {
        Logger.info("SignWithGoogleTokenTask", "sendGoogleCallback: ...")
        val url = CommentApi.googleCallbackUrl(token, googleAccessToken)
        // Unlike the other steps, this task comes from SignInApi, and no headers are set on it
        // here.
        val task = SignInApi.createCallbackTask(url)
        task.onFinishSignal.add {
            handleSendGoogleCallbackResult(task)
        }
        add(task, false, "successive")
    }
}
