/*
 * Holds one cached weather result for a location, request kind and provider, with its download
 * times, error and station, and converts it to and from JSON. Subclasses supply createCopy and the
 * weather payload through doReadWeatherJson and doWriteWeatherJson, while readJson and toJson
 * handle the shared metadata around them. Times are kept as formatted strings and parsed when
 * needed by findNextDownloadGmt, isUpdated and isExpired to judge freshness. Every stored download
 * time passes through correctDownloadTime, so it is never more than one second ahead of the clock
 * at the moment it was set.
 */
package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import landscape.tasks.ErrorLog
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil
import support.RsErrorJson
import time.TimeUtil

abstract class WeatherCacheRecord(locationId: String, requestId: String, providerId: String) {
    /**
     * Formatted time strings, where null means never set; successfulDownloadTime drives freshness
     * and expiry, while downloadTime only feeds downloadTimeAsDate.
     */
    private var successfulDownloadTime: String? = null
      private var downloadTime: String? = null
      /**
       * Stored under the JSON key expireAgeSec and read as 0 when absent; it feeds the refresh
       * interval as outdatedAgeSec + 65 seconds.
       */
      var outdatedAgeSec: Long = 0
      var locationId: String = locationId
      var requestId: String = requestId
      val providerId: String = providerId
      var sourceProviderId: String? = null

    var isWeatherLoaded: Boolean = false
    var isSavePending = false
    var error: RsError? = null
    var stationId: String? = null
    /**
     * The times go through the private setters, so a copied time that now lies in the future is
     * replaced by the current time.
     */
    open fun clone(): Any {
        val record: WeatherCacheRecord = this.createCopy()
        record.setDownloadTime(this.downloadTime)
        record.setSuccessfulDownloadTime(this.successfulDownloadTime)
        record.outdatedAgeSec = this.outdatedAgeSec
        record.error = this.error
        record.stationId = this.stationId
        record.isWeatherLoaded = this.isWeatherLoaded
        return record
    }

    fun findNextDownloadGmt(): Long {
        return this.findNextDownloadGmt(-1)
    }

    /**
     * Returns next download time in ms, or 0 when there was no successful download.
     */
    private fun findNextDownloadGmt(outdatedTimeSec: Long): Long {
        // The value -1 selects this record's own outdatedAgeSec.
        var outdatedTimeSec : Long = outdatedTimeSec
        outdatedTimeSec = if (outdatedTimeSec == -1L) this.outdatedAgeSec else outdatedTimeSec
        // With no successful download there is no base time, so 0 is returned whatever the
        // interval.
        val successfulDownloadTimeText: String = this.successfulDownloadTime ?: return 0
        val successfulDownloadTime: Long = TimeUtil.parseTime(successfulDownloadTimeText)
        val downloadIntervalSec: Long = this.findNextDownloadIntervalSec(outdatedTimeSec)
        // For example, outdatedAgeSec = 600 gives an interval of 665 s, so the next download is
        // due 665000 ms after the last successful one.
        return successfulDownloadTime + downloadIntervalSec * 1000
    }

    val downloadTimeAsDate: Long
        get() = this.downloadTimeToDate(this.downloadTime)

    @JvmOverloads
    fun isUpdated(outdatedTimeSec: Long = -1L): Boolean {
        val nextDownloadGmt: Long = this.findNextDownloadGmt(outdatedTimeSec)
        if (TimeUtil.isUndefined(nextDownloadGmt)) return true
        val now: Long = TimeUtil.nowGmt()
        return now <= nextDownloadGmt
    }

    val nextDownloadIntervalSec: Long
        get() = this.findNextDownloadIntervalSec(this.outdatedAgeSec)

    /**
     * A value of -1 yields the default of 1800 s; any other value gets the 65 s cap added, so the
     * default outdatedAgeSec of 0 gives 65 s.
     */
    private fun findNextDownloadIntervalSec(outdatedTimeSec: Long): Long {
        if (outdatedTimeSec == -1L) return DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()
        if (outdatedTimeSec == -1L) return DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()
        return outdatedTimeSec + HTTP_CACHE_CAP_SEC
    }

    private val successfulDownloadTimeAsDate: Long
        get() = this.downloadTimeToDate(this.successfulDownloadTime)

    /**
     * The maximum age is 1 h for "current" and 8 h for "forecast" or "nowcasting"; a record
     * downloaded 2 h ago is expired as current weather but not as a forecast.
     */
    fun isExpired(): Boolean {
        val now: Long = TimeUtil.nowGmt()
        val downloadTime = this.successfulDownloadTimeAsDate
        // A record that never had a successful download is always treated as expired.
        if (downloadTime == 0L) return true
        var maxAge: Long
        if (this.requestId == "current") {
            maxAge = CURRENT_WEATHER_AGE_EXPIRED_MS
        } else if (this.requestId == "forecast" || this.requestId == "nowcasting") {
            maxAge = FORECAST_WEATHER_AGE_EXPIRED_MS
        } else {
            // Any other requestId throws, so this is only callable on records of the three known
            // kinds.
            throw IllegalStateException("Unexpected requestId=" + this.requestId)
        }
        val age = now - downloadTime
        return age > maxAge
    }

    /**
     * Null and empty strings both map to 0, which the callers treat as "no time".
     */
    private fun downloadTimeToDate(downloadTime: String?): Long {
        if (downloadTime == null || downloadTime == "") return 0
        return TimeUtil.parseTime(downloadTime)
    }

    protected abstract fun createCopy(): WeatherCacheRecord

    fun getDownloadTime(): String? {
        return this.downloadTime
    }

    private fun setDownloadTime(v: String?) {
        this.downloadTime = v.correctDownloadTime()
    }

    /**
     * Public setters take epoch milliseconds and format them, so callers never pass raw strings.
     */
    fun setDownloadTime(v: Long) {
        this.setDownloadTime(downloadTimeToString(v))
    }

    private fun setSuccessfulDownloadTime(v: String?) {
        this.successfulDownloadTime = v.correctDownloadTime()
    }

    fun setSuccessfulDownloadTime(v: Long) {
        this.setSuccessfulDownloadTime(downloadTimeToString(v))
    }

    // A download time later than now (with 1 s tolerance) is replaced by the current time
    private fun String?.correctDownloadTime(): String? {
        var result: String? = this
        val GMT = TimeUtil.nowGmt()
        var t: Long = 0
        // A null or empty value leaves t at 0 and is returned unchanged, as is any string that
        // parses to 0.
        if (result != null && result != "") {
            t = TimeUtil.parseTime(result)
        }
        if (t == 0L) {
            return result
        }
        if (t <= GMT + 1000) {
            return result
        }
        result = TimeUtil.formatTime(GMT)
        return result
    }

    /**
     * Reads the ids first and validates requestId before touching subclass data.
     */
    fun readJson(json: JsonObject?) {
        this.locationId = JsonUtil.getStringOrDefault(json, KEY_LOCATION_ID, DEFAULT_LOCATION_ID)
        this.requestId = JsonUtil.getStringOrDefault(json, KEY_REQUEST_ID, DEFAULT_REQUEST_ID)
        val requestId: String = this.requestId
        // On an unknown requestId the error is logged and reading stops, leaving the weather,
        // times, error and station as they were.
        if (requestId != "current" && requestId != "forecast" && requestId != "nowcasting") {
            ErrorLog.putString("requestId", this.requestId)
            ErrorLog.logException(IllegalStateException("unexpected requestId"))
            return
        }

        this.doReadJson(json)
        var weatherJson: JsonObject? = json?.get(KEY_WEATHER)?.jsonObject

        // Older records keep the weather under "weatherModel"
        if (weatherJson == null) {
            weatherJson = json?.get("weatherModel")?.jsonObject
        }
        // isWeatherLoaded reflects only whether a weather object was present under either key.
        this.isWeatherLoaded = weatherJson != null
        if (weatherJson != null) {
            this.doReadWeatherJson(weatherJson)
        }
        // These go through the private setters, so a future timestamp in the file is replaced by
        // the current time.
        this.setSuccessfulDownloadTime(JsonUtil.getString(json, KEY_SUCCESSFUL_DOWNLOAD_TIME))
        this.setDownloadTime(JsonUtil.getString(json, KEY_DOWNLOAD_TIME))
        this.outdatedAgeSec = JsonUtil.getLong(json, KEY_EXPIRE_AGE_SEC, 0)
        val errorJson: JsonObject? = JsonUtil.getJsonObject(json, KEY_ERROR)
        if (errorJson != null) {
            this.error = RsErrorJson.readJson(errorJson)
        }
        this.stationId = JsonUtil.getString(json, KEY_STATION_ID)
    }

    fun readWeatherJson(json: JsonObject?) {
        this.doReadWeatherJson(json)
    }

    open fun doReadJson(json: JsonObject?) {
        // empty deliberately
    }

    protected abstract fun doReadWeatherJson(json: JsonObject?)
    fun toJson(): JsonObject {
        val json: MutableMap<String, JsonElement> = LinkedHashMap()
        this.writeJson(json)
        return JsonObject(json)
    }

    open fun doWriteJson(map: MutableMap<String, JsonElement>) {
        // empty deliberately
    }

    /**
     * Subclass fields and the weather object are written only when weather is loaded; the metadata
     * is written in every case.
     */
    private fun writeJson(json: MutableMap<String, JsonElement>) {
        var weatherJson: MutableMap<String, JsonElement>
        if (this.isWeatherLoaded) {
            this.doWriteJson(json)
            weatherJson = LinkedHashMap()
            this.doWriteWeatherJson(weatherJson)
            json.put(KEY_WEATHER, JsonObject(weatherJson))
        }
        this.writeMeta(json)
    }

    private fun writeMeta(json: MutableMap<String, JsonElement>) {
        JsonUtil.putString(json, KEY_LOCATION_ID, this.locationId)
        JsonUtil.putString(json, KEY_REQUEST_ID, this.requestId)
        JsonUtil.putString(json, KEY_SUCCESSFUL_DOWNLOAD_TIME, this.successfulDownloadTime)
        JsonUtil.putString(json, KEY_DOWNLOAD_TIME, this.downloadTime)
        JsonUtil.putLong(json, KEY_EXPIRE_AGE_SEC, this.outdatedAgeSec)
        val error = this.error
        if (error != null) {
            val errorJson: MutableMap<String, JsonElement> = LinkedHashMap()
            RsErrorJson.writeJson(error, errorJson)
            json.put(KEY_ERROR, JsonObject(errorJson))
        }
        JsonUtil.putString(json, KEY_STATION_ID, this.stationId)
    }

    abstract fun doWriteWeatherJson(result: MutableMap<String, JsonElement>?)
    companion object {
        protected const val KEY_WEATHER = "weather"
        private val KEY_ERROR = "error"
        private val KEY_STATION_ID = "stationId"
        private val KEY_SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime"
        private val KEY_DOWNLOAD_TIME = "downloadTime"
        private val KEY_EXPIRE_AGE_SEC = "expireAgeSec"
        private val KEY_LOCATION_ID = "locationId"
        private val KEY_REQUEST_ID = "requestId"
        private val DEFAULT_LOCATION_ID = ""
        private val DEFAULT_REQUEST_ID = ""
        private val DEFAULT_DOWNLOAD_INTERVAL_SEC = 30 * 60
        private val HTTP_CACHE_CAP_SEC = 65
        private val CURRENT_WEATHER_AGE_EXPIRED_MS: Long = 1000L * 60 * 60
        private val FORECAST_WEATHER_AGE_EXPIRED_MS: Long = 1000L * 60 * 60 * 8
        // Returns null for null input; otherwise it casts the result of the instance clone.
        fun clone(record: WeatherCacheRecord?): WeatherCacheRecord? {
            return if (record == null) null else record.clone() as WeatherCacheRecord
        }

        @JvmStatic
        fun downloadTimeToString(v: Long): String {
            return TimeUtil.formatTime(v)
        }
    }
}
