package net

import okhttp3.OkHttpClient

/**
 * Creates the app's HTTP tasks; they share one client and so its connections.
 */
object HttpTaskFactory {
    internal val client: OkHttpClient by lazy { OkHttpClient() }

    fun createGetTextTask(url: String): HttpGetTextTask = HttpGetTextTask(url)
}
