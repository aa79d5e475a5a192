package rs.lib.mp.file

import core.AppEnvironment
import i18n.translate
import java.io.File
import net.HttpTaskFactory
import okhttp3.CacheControl
import okhttp3.Request
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask

/**
 * Downloads the bytes at a url into a file in the background; an answer other than 2xx is an
 * error and leaves no file.
 */
open class FileDownloadTask(val url: String, val file: LocalFile) : CoroutineTask(AppEnvironment.coroutineScope) {
    /** Set when the user asked for the download, which then skips caches on the way. */
    var manual = false
    private var resultFile: LocalFile? = null

    fun getResultFile(): LocalFile? = resultFile

    override fun doRun() {
        val failure = download(url, file, manual)
        if (failure != null) {
            errorFinish(RsError("loadError", translate("Error"), "$failure, url=$url"))
            return
        }
        // Set only on success; after an error it stays null.
        resultFile = file
    }

    override fun toString() = "FileDownload, url=$url"

    companion object {
        /** Downloads into the file, blocking; returns what went wrong, or null. */
        fun download(url: String, file: File, manual: Boolean): String? {
            val request = Request.Builder().url(url)
            // FORCE_NETWORK makes a download the user asked for skip the HTTP cache.
            if (manual) request.cacheControl(CacheControl.FORCE_NETWORK)
            return try {
                HttpTaskFactory.client.newCall(request.build()).execute().use { response ->
                    val body = response.body()
                    // A non-2xx answer or a missing body returns before any file is touched.
                    if (!response.isSuccessful || body == null) return "HTTP ${response.code()}"
                    file.parentFile?.mkdirs()
                    // The bytes go to "<path>.part" and are then renamed, so the file never holds
                    // a partial download. For example, "a.png" is written as "a.png.part" first.
                    val part = File(file.path + ".part")
                    part.outputStream().use { body.byteStream().copyTo(it) }
                    if (!part.renameTo(file)) return "can't write ${file.path}"
                    null
                }
            } catch (e: Exception) {
                // Exceptions are returned as text, not thrown.
                e.toString()
            }
        }
    }
}
