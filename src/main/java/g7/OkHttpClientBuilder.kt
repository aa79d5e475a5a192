package g7

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Builds the app's HTTP client: short connect and read timeouts, so a dead server fails fast.
 */
object OkHttpClientBuilder {
    /**
     * Returns the builder rather than the client, so callers can add settings before build().
     */
    @JvmStatic
    fun create(isDebug: Boolean): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(if (isDebug) 60L else 30L, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
}
