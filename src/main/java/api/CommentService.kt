/*
 * Every public call runs the same way: it puts its string fields into a JSON body, passes that
 * body to the matching CommentApi defaults helper, sends it through call, and parses the JSON
 * object that comes back into a typed result. The one Retrofit api is built per instance, and the
 * scalars converter keeps both the request body and the response body as raw strings, which
 * JsonUtil then parses.
 */
package api

import comment.api.CommentApi
import comment.api.CommentApi.CommentApiDefaults
import core.Logger
import g7.NetworkClient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ma.Comment
import ma.CommentTree
import ma.Commenter
import ma.ProfileResponse
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import rs.lib.mp.json.JsonUtil

/**
 * The comment calls made from a worker thread. Each call blocks until the server answers, sends
 * the default Origin, and gives null when the call itself fails.
 */
class CommentService {
    /**
     * The scalars converter is why call can cast the response body to String before it parses it.
     */
    private val api = Retrofit.Builder()
        .baseUrl(CommentApi.apiUrl())
        .client(NetworkClient.client)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()
        .create(CommentApi::class.java)

    /**
     * The result is null when the call fails, and also when the answer holds no "comment" object.
     */
    fun fetchComment(hex: String): Comment? =
        call(CommentApiDefaults.contextWithDefaults(api, null, body("commentHex" to hex), 1, null))?.let { CommentResponse.fromJson(it).comment }

    fun fetchComments(token: String, path: String, parentHex: String): CommentTree? {
        val body = body("commenterToken" to token, "path" to path, "parentHex" to parentHex)
        return call(CommentApiDefaults.subTreeCommentListWithDefaults(api, null, body, 1, null))?.let { CommentTree.fromJson(it) }
    }

    fun fetchUser(token: String): ProfileResponse? =
        call(CommentApiDefaults.selfWithDefaults(api, null, body("commenterToken" to token), 1, null))?.let { ProfileResponse.fromJson(it) }

    fun blockCommenter(token: String, commenterHex: String, commentHex: String): CommentResponse? {
        val body = body("commenterToken" to token, "commenterHex" to commenterHex, "commentHex" to commentHex)
        return call(CommentApiDefaults.blockCommenterWithDefaults(api, null, body, 1, null))?.let { CommentResponse.fromJson(it) }
    }

    fun removeComment(token: String, hex: String): CommentResponse? {
        val body = body("commenterToken" to token, "commentHex" to hex)
        return call(CommentApiDefaults.deleteCommentWithDefaults(api, null, body, 1, null))?.let { CommentResponse.fromJson(it) }
    }

    /**
     * The text is sent under the "markdown" field, and an empty parentHex is sent as it is.
     */
    fun postComment(token: String, path: String, text: String, parentHex: String): CommentResponse? {
        val body = body("commenterToken" to token, "path" to path, "markdown" to text, "parentHex" to parentHex)
        return call(CommentApiDefaults.newCommentWithDefaults(api, null, body, 1, null))?.let { CommentResponse.fromJson(it) }
    }

    /** The commenters that the token's commenter has blocked; null when the server refuses. */
    fun fetchBlockedCommenters(token: String): List<Commenter>? {
        // The other calls leave the success flag to the caller, but this one checks it here; the
        // default false means an answer without "success" counts as a refusal.
        val json = call(CommentApiDefaults.blockedCommentersWithDefaults(api, null, body("commenterToken" to token), 1, null))
        if (!JsonUtil.getBoolean(json, "success", false)) return null
        return JsonUtil.getArray(json, "commenters")?.map { Commenter.fromJson(it) }
    }

    fun unblockCommenter(token: String, commenterHex: String): CommentResponse? {
        val body = body("commenterToken" to token, "commenterHex" to commenterHex)
        return call(CommentApiDefaults.unblockCommenterWithDefaults(api, null, body, 1, null))?.let { CommentResponse.fromJson(it) }
    }

    /**
     * Each pair becomes a JSON string field, so body("commentHex" to "ab") gives
     * {"commentHex":"ab"}; if a key appears twice, associate keeps the last value.
     */
    private fun body(vararg fields: Pair<String, String>) = JsonObject(fields.associate { it.first to JsonPrimitive(it.second) }).toString()

    /**
     * An HTTP status outside 2xx is logged with its url and code and gives null. Any exception
     * thrown while executing or parsing is logged the same way, so no failure reaches the caller
     * except as null.
     */
    private fun call(call: Call<*>): JsonObject? {
        try {
            val response = call.execute()
            if (response.isSuccessful) return JsonUtil.parseObject(response.body() as String)
            Logger.warning(LOG_TAG, "${call.request().url()}: HTTP ${response.code()}")
        } catch (e: Exception) {
            Logger.warning(LOG_TAG, "${call.request().url()}: $e")
        }
        return null
    }

    private companion object {
        const val LOG_TAG = "CommentService"
    }
}
