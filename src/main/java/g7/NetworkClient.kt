package g7

import okhttp3.OkHttpClient

/**
 * The HTTP client the app's requests share; the model installs its own at start.
 */
object NetworkClient {
    @JvmStatic
    var client: OkHttpClient = OkHttpClient()
        private set

    /**
     * The property's setter is private, so this is the only way to replace the client.
     */
    @JvmStatic
    fun setClient(client: OkHttpClient) {
        this.client = client
    }
}
