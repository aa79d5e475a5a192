package net

import core.AppEnvironment
import core.DebugFlags
import core.Logger
import i18n.translate
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Request
import rs.lib.mp.RsError
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.CoroutineTask

/**
 * Downloads the text at a url with an HTTP GET in the background, or a POST of [body] when one is
 * set; an answer other than 2xx is an [HttpError] with its status code.
 */
class HttpGetTextTask(val url: String) : CoroutineTask(AppEnvironment.coroutineScope) {
    /** Set when the user asked for the download, which then asks servers for a fresh answer. */
    var manual = false
    var headers: Map<String, String> = emptyMap()
    /** A JSON text to post; null for a GET. */
    var body: String? = null
    var text: String? = null
        private set
    private var ownerName: String? = null
    private var ownerConstructionStack: Exception? = null

    /** Names the task that this one works for, in error logs. */
    fun setOwnerName(name: String) {
        ownerName = name
    }

    /** Where the owner task was made, for error logs. */
    fun setOwnerConstructionStack(stack: Exception) {
        ownerConstructionStack = stack
    }

    override fun doRun() {
        val request = Request.Builder().url(url)
        // A header set here replaces any earlier value under the same name.
        headers.forEach { (name, value) -> request.header(name, value) }
        // FORCE_NETWORK bypasses OkHttp's cache, so the answer comes from the server.
        if (manual) request.cacheControl(CacheControl.FORCE_NETWORK)
        // The body is posted as UTF-8 JSON. Without a body the request stays a GET.
        body?.let { request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), it)) }
        // Stays 0 when no HTTP answer came (an exception). The error is then an RsError, not an
        // HttpError.
        var code = 0
        val details = try {
            HttpTaskFactory.client.newCall(request.build()).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body leaves text null. string() decodes by the answer's charset,
                    // UTF-8 when none is given.
                    text = response.body()?.string()
                    return
                }
                code = response.code()
                "HTTP $code"
            }
        } catch (e: Exception) {
            e.toString()
        }
        Logger.warning("$this, $details, owner=$ownerName")
        // The owner's construction stack is logged only in debug builds.
        if (DebugFlags.isDebug) ownerConstructionStack?.let { Logger.warning(Logger.getStackTrace(it, false)) }
        val message = translate("Error")
        errorFinish(if (code != 0) HttpError(code, message, "$details, url=$url") else RsError("loadError", message, "$details, url=$url"))
    }

    override fun toString() = "HttpGetText, url=$url"
}
