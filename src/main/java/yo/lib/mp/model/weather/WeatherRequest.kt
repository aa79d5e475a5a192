/*
 * Describes one weather load: the location as given and in resolved, normalized form, the request
 * kind, an optional explicit provider, and per-request options for caching, station, extra params,
 * manual and background flags, download delay and client item. The constructor resolves the
 * location through the location manager, so it must run on the controller thread and the id must
 * resolve. WeatherManager.findWeatherTask matches running tasks by resolvedId, requestId and
 * providerId.
 */
package yo.lib.mp.model.weather

import core.AppEnvironment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId

/**
 * Weather request.
 */
class WeatherRequest(abstractId: String, requestId: String, providerId: String?) {
    companion object {
        const val ALL = "*"

        const val CURRENT = "current"
        const val FORECAST = "forecast"
        const val NOWCASTING = "nowcasting"
        const val PROVIDER_METNO = "yrno"
        const val PROVIDER_METAR = "metar"
        const val PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting"
        const val PROVIDER_FORECA = "foreca"
        const val PROVIDER_OWM = "owm"
        const val PROVIDER_NWS = "nws"
        const val PROVIDER_GIDROMET = "gidromet"
        const val PROVIDER_AERIS = "aeris"
        const val PROVIDER_PWS = "pws"
        const val PROVIDER_DEFAULT = "default"

        const val PROVIDER_EMPTY = ""

        /**
         * Lists CURRENT and FORECAST only; NOWCASTING is not included.
         */
        @JvmField
        val WEATHER_REQUESTS: List<String> = arrayListOf(CURRENT, FORECAST)
    }

    var abstractId: String
    var requestId: String
    val providerId: String?
    val resolvedId: String
    var stationId: String? = null
    @JvmField
    var params: MutableMap<String, String> = HashMap()
    var ignoreServerCache = false

    var isLocalCacheOnly = false
    /**
     * Backed by localCacheExpiresMs: true writes 0 and false writes -1; it reads true only for
     * exactly 0, so a positive lifetime reads false.
     */
    var ignoreLocalCache: Boolean
        get() = localCacheExpiresMs == 0L
        set(value) {
            localCacheExpiresMs = if (value) 0 else -1
        }
    var ignoreHttpCache = true
    @JvmField
    var manual: Boolean = false
    @JvmField
    var background: Boolean = false
    @JvmField
    var downloadDelay: Long = 0L

    @JvmField
    var clientItem: String? = null

    /**
     * Local cache lifetime in milliseconds; 0 means the local cache is ignored.
     */
    var localCacheExpiresMs: Long = -1

    init {
        AppEnvironment.threadController.checkThread()
        this.abstractId = abstractId
        // checkNotNull throws if the location manager cannot resolve the id, before the empty-id
        // check below runs.
        val normalizedId = checkNotNull(YoModel.locationManager.resolveId(abstractId))
        this.resolvedId = LocationId.normalizeIdNotNull(normalizedId)
        require(LocationId.stripGn(abstractId) != "") { "locationId is an empty string" }
        this.requestId = requestId
        this.providerId = providerId
    }

    /**
     * Compares the unresolved abstractId, so a request built from the home location's resolved id
     * gives false.
     */
    val isHome: Boolean
        /**
         * Returns true if the request is for Home location.
         */
        get() = abstractId == "#home"

    /**
     * Returns the explicit provider id if set, otherwise resolves it through the location manager.
     */
    fun resolveProviderId(): String {
        // A null providerId defers to the location manager, which gets the unresolved abstractId.
        return providerId ?: YoModel.locationManager.resolveProviderId(abstractId, requestId)
    }

    override fun toString(): String {
        var s = abstractId + "/" + requestId + "/" + providerId
        if (stationId != null) s += ", stationId=" + stationId
        if (ignoreServerCache) s += ", ignoreServerCache=" + ignoreServerCache
        if (clientItem != null) s += ", clientItem=" + clientItem
        // Params are joined one per line and appended only when at least one exists.
        val params = params.entries.joinToString("\n") { it.key + "=" + it.value }
        if (params != null && "" != params) s += "\nparams...\n" + params
        return s
    }
}
