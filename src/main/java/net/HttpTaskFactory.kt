package net

import g7.NetworkClient
import okhttp3.OkHttpClient

/**
 * Creates the app's HTTP tasks; they share the app's client ([NetworkClient]) and so its connections.
 */
object HttpTaskFactory {
    /**
     * Read at each call, so tasks use whatever client NetworkClient holds at that moment.
     */
    internal val client: OkHttpClient
        get() = NetworkClient.client

    /**
     * A GET unless a body is set on the task before it runs.
     */
    fun createGetTextTask(url: String): HttpGetTextTask = HttpGetTextTask(url)

    /** A POST of the body; the answer is the task's text. */
    fun createRequestTask(url: String, body: String): HttpGetTextTask = HttpGetTextTask(url).also { it.body = body }

    fun createDownloadTask(url: String): DownloadTask = DownloadTask(url)

    /** A multipart form POST of the task's form parts. */
    fun createUploadTask(url: String): MultipartFormUploadTask = MultipartFormUploadTask(url)
}
