/*
 * Holds the main server's settings as global mutable state and builds URLs from them. Call
 * instantiate before anything reads serverName, serverUrl or formatClientIdPostfix. Until then
 * those lateinit fields are unset, and reading them throws. instantiate does not set
 * locationServerName, so it must be assigned before getLocationServerUrl runs. All hosts are
 * formed as scheme + name + "." + YoModel.rootDomain.
 */
package yo.lib.mp.model.server

import params.ServerParams
import locale.ErrorFactory
import yo.lib.mp.model.YoModel

object YoServer {
    const val SCHEME = "http://"
    private const val HTTPS_SCHEME = "https://"
    const val APP_DOMAIN = "app.weatherapp.example"

    private const val TEST_SERVER_URL = "http://he2.weatherapp.example"
    private const val SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl"
    @JvmField
    var version: Int = 0

    const val CITEM_APP: String = "app"
    const val CITEM_TV_APP: String = "tvApp"
    const val CITEM_WIDGET: String = "widget"
    const val CITEM_WALLPAPER: String = "wallpaper"
    const val CITEM_DAYDREAM: String = "daydream"
    const val CITEM_FAVORITE_LOCATIONS: String = "favoriteLocations"
    const val CITEM_CURRENT_PROVIDERS: String = "currentProviders"
    const val CITEM_SKY_ERASER_PREVIEW: String = "skyEraserPreview"
    const val CITEM_PROGRESS_WAIT_PAGE: String = "progressWaitPage"
    const val CITEM_TEMPERATURE_NOTIFICATION: String = "temperatureNotification"
    const val CITEM_RAIN_NOTIFICATION: String = "rainNotification"
    const val CITEM_GEO_JOB: String = "geoJob"
    const val CITEM_NOTIFICATION: String = "notification"

    @JvmStatic
    lateinit var serverName: String
    lateinit var locationServerName: String
    var commentoUrlScheme: String = SCHEME
    var mlUrlScheme: String = SCHEME

    lateinit var clientId: String
    @JvmField
    val params: ServerParams = ServerParams()

    @JvmStatic
    fun instantiate(yoServerName: String, clientId: String) {
        // The commento and ml schemes switch to https only when a remote config exists and
        // isHttpsBroken returns true. In every other case they stay http.
        if (YoModel.haveRemoteConfig && YoModel.remoteConfig.isHttpsBroken()) {
            commentoUrlScheme = HTTPS_SCHEME
            mlUrlScheme = HTTPS_SCHEME
        }
        serverName = yoServerName
        this.clientId = clientId
    }

    @JvmStatic
    fun getLocationServerUrl(): String {
        return "$SCHEME$locationServerName.${YoModel.rootDomain}"
    }

    @JvmStatic
    val serverUrl: String
        get() {
            return "$SCHEME$serverName.${YoModel.rootDomain}"
        }

    val serverScriptUrl: String get() = "$serverUrl$SCRIPT_PATH"

    /**
     * Returns a StringBuilder so callers can append further parameters. For example, with version
     * 2 and params {a=1, b=null}, the result is serverScriptUrl +
     * "?request=world&version=2&a=1&b&lang=…".
     */
    fun formatBaseUrlForWorldRequest(): StringBuilder {
        var b = StringBuilder(serverScriptUrl)
        b.append("?")
        b.append("request=world")
        // A version of 0 leaves out the version parameter.
        if (version != 0) {
            b.append("&version=" + version)
        }
        val params = this.params
        for (key in params.getKeys()) {
            val value = params.get(key)
            if (value != null) {
                b.append("&")
                b.append(key)
                b.append("=")
                b.append(value)
            } else {
                b.append("&")
                b.append(key)
            }
        }
        if (version >= 2) {
            // checkNotNull throws IllegalStateException if no language is set. This can only
            // happen when version is 2 or higher.
            b.append("&lang=" + ErrorFactory.formatLanguage(checkNotNull(ErrorFactory.getLanguage())))
        }
        return b
    }

    fun formatClientIdPostfix(): String {
        return "&cid=$clientId"
    }

    fun isAppUrl(url: String?): Boolean {
        // A null URL returns false. Both http and https forms of the app domain match.
        return url != null && (url.startsWith("$SCHEME$APP_DOMAIN") || url.startsWith("$HTTPS_SCHEME$APP_DOMAIN"))
    }
}
