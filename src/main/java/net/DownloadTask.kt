package net

import core.AppEnvironment
import core.Logger
import i18n.translate
import okhttp3.Request
import okhttp3.RequestBody
import rs.lib.mp.RsError

/**
 * Downloads the bytes at a url in the background (a POST when [createBody] gives a body); an answer
 * other than 2xx is an error. The answer's type, headers and bytes are kept, and the bytes are
 * handed to the processor, if one is set, before the task finishes.
 */
open class DownloadTask(val url: String) : rs.lib.mp.task.CoroutineTask(AppEnvironment.coroutineScope) {
    var contentType: String? = null
        private set
    var responseHeaders: Map<String, String>? = null
        private set
    var responseData: ByteArray? = null
        private set
    private var processor: CoroutineTask? = null

    fun setProcessor(processor: CoroutineTask) {
        this.processor = processor
    }

    protected open fun createBody(): RequestBody? = null

    override fun doRun() {
        // Cleared at each run, so a failed rerun keeps nothing from an earlier one.
        contentType = null
        responseHeaders = null
        responseData = null
        val details = try {
            val request = Request.Builder().url(url)
            // The builder makes a GET unless a body is given.
            createBody()?.let { request.post(it) }
            // use closes the response on every path, including the early return.
            HttpTaskFactory.client.newCall(request.build()).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing body gives empty bytes, not an error.
                    val data = response.body()?.bytes() ?: ByteArray(0)
                    contentType = response.header("Content-Type")
                    // Header names are matched in any case, as HTTP has it.
                    responseHeaders = response.headers().names().associateWithTo(java.util.TreeMap(String.CASE_INSENSITIVE_ORDER)) { response.header(it)!! }
                    // The processor runs before responseData is set. If it throws, responseData
                    // stays null and the task fails.
                    processor?.process(data)
                    responseData = data
                    return
                }
                "HTTP ${response.code()}"
            }
        } catch (e: Exception) {
            // Network errors and processor errors both become the error's details.
            e.toString()
        }
        Logger.warning("$this, $details")
        errorFinish(RsError("loadError", translate("Error"), "$details, url=$url"))
    }

    override fun toString() = "${javaClass.simpleName}, url=$url"
}
