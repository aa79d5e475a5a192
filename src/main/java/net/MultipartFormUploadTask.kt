package net

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Posts [formParts] as a multipart form: text values as fields, [FilePart]s as files. The answer is
 * kept as in [DownloadTask].
 */
class MultipartFormUploadTask(url: String) : DownloadTask(url) {
    /**
     * Parts go out in the order they were put.
     */
    val formParts: MutableMap<String, Any> = LinkedHashMap()

    class FilePart(val fileName: String, val mimeType: String, val bytes: ByteArray)

    override fun createBody(): RequestBody {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        for ((name, value) in formParts) {
            if (value is FilePart) {
                body.addFormDataPart(name, value.fileName, RequestBody.create(MediaType.parse(value.mimeType), value.bytes))
            } else {
                // Any value that is not a FilePart is sent as its toString().
                body.addFormDataPart(name, value.toString())
            }
        }
        // OkHttp refuses to build a multipart body with no parts, so an empty form ends the task
        // with an error.
        return body.build()
    }
}
