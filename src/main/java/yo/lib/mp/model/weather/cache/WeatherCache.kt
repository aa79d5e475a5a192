/*
 * Keeps weather records in memory, keyed by location, request kind and provider, and writes
 * changed records to JSON files under weatherCachePath. afterWeatherDownload sends a finished
 * download either to the success path or to the error path. Both paths update a record, mark it
 * for saving, invalidate a deferred validate action and dispatch onWeatherChange. When the
 * validate action runs, it purges old records at most once per day and then starts a SaveTask.
 * Only one save runs at a time: extra save requests become a single restart when it finishes, and
 * clearMemory waits for a running save before emptying the map.
 */
package yo.lib.mp.model.weather.cache

import core.AppEnvironment
import core.Logger
import landscape.tasks.ErrorLog
import time.TimeUtil
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.file.FileLoaders
import rs.lib.mp.file.LocalFile
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ValidateAction
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.weather.WeatherDownloadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WeatherCache(
    val weatherCachePath: String
) {
    /**
     * Dispatched with resolved id, request id and provider id when a download succeeds or fails,
     * or when a record is put with a change.
     */
    var onWeatherChange = Signal<WeatherCacheChangeEvent>()
    /**
     * Fired from SaveTask.doStart before its file writes start.
     */
    @JvmField
    var onSaveTaskLaunch = Signal<TaskEvent>()
    /**
     * Milliseconds from AppEnvironment.currentTimeMs; starting at 0 means the first validate pass
     * always purges.
     */
    private var lastPurgeGmt: Long = 0
    /**
     * Keys come from createCacheKey; the LinkedHashMap keeps insertion order for purge and save
     * scans.
     */
    private val recordMap: MutableMap<String, WeatherCacheRecord> = LinkedHashMap()
    /**
     * Set when a save is asked for while one is running; onSaveTaskFinish consumes it to run
     * exactly one more pass.
     */
    private var isSavePending = false
    private var runningSaveTask: Task? = null
    /**
     * Set when clearMemory is called during a save, so the map is cleared only after the save
     * ends.
     */
    private var isClearMemoryPending = false

    /**
     * invalidate() schedules onValidate on the app's thread controller; clearMemory cancels it.
     */
    private val validateAction = ValidateAction({ this.onValidate() }, "WeatherCache.validate", AppEnvironment.threadController)

    /**
     * Clears each record's flag as it is collected, so a record goes to one save pass per change;
     * marking it again later queues it for the next pass.
     */
    private fun findRecordsToSave(): MutableList<WeatherCacheRecord> {
        val records = ArrayList<WeatherCacheRecord>(recordMap.size)
        for (id in recordMap.keys) {
            val record = recordMap[id]!!
            if (!record.isSavePending) continue
            records.add(recordMap[id]!!)
            record.isSavePending = false
        }
        return records
    }

    private fun log(message: String) {
        Logger.debug(LOG_TAG, message)
    }

    /**
     * Purging first drops expired records from the map before the save pass scans it for flagged
     * records.
     */
    private fun onValidate() {
        purgeRecords()
        save()
    }

    /**
     * getRecord with detectLocationId true builds and stores an empty record on a miss. The error
     * and attempt time are kept even with no earlier data, while the successful download time is
     * left unchanged.
     */
    private fun onWeatherDownloadError(task: WeatherDownloadTask) {
        val request = task.request
        val error = task.error
        val gmt = TimeUtil.nowGmt()
        val record = getRecord(request, true)
        if (record != null) {
            record.error = error
            record.setDownloadTime(gmt)
            record.stationId = request.stationId
            record.isSavePending = true
        }
        validateAction.invalidate()
        val e = WeatherCacheChangeEvent(request.resolvedId, request.requestId, request.providerId)
        onWeatherChange.dispatch(e)
    }


    private fun onWeatherDownloadSuccess(task: WeatherDownloadTask) {
        val request = task.request
        val json = checkNotNull(task.json?.jsonObject)
        val requestId = request.requestId
        val resolvedId = request.resolvedId
        val abstractId = request.abstractId
        val weatherNode = json["weather"]?.jsonObject
        val resolvedEscapedId = LocationId.normalizeId(resolvedId)
        val serverProviderId = JsonUtil.findString(JsonUtil.findObject(weatherNode, "provider"), "id")
        // A response without weather.provider.id is treated as fatal: the request is logged, then
        // the method throws before any record is stored.
        if (serverProviderId == null) {
            ErrorLog.putString("request", request.toString())
            throw IllegalStateException("serverProviderId is null")
        }
        val providerId = request.resolveProviderId()
        // A provider mismatch on this one requested provider is only logged; processing continues
        // with the resolved provider id.
        if (request.providerId == "foreca-nowcasting"
            &&  request.providerId != serverProviderId) {
            ErrorLog.putString("serverProviderId", serverProviderId)
            ErrorLog.putString("url", task.url)
            ErrorLog.logException(IllegalStateException("requested foreca-nowcasting mismatch"))
        }
        // A "current" response may also carry a "nowcasting" object, which is stored as a second
        // record under request id "nowcasting" using the same HTTP headers.
        when (requestId) {
            "current" -> {
                val record = CurrentWeatherRecord(resolvedEscapedId, requestId, providerId)
                record.readAlertReportJson(JsonUtil.findObject(json, "alertReport"))
                record.readWeatherJson(weatherNode)
                updateCache(request, json, record)

                val nowcastingNode = JsonUtil.findObject(json, "nowcasting")
                if (nowcastingNode != null) {
                    val nowcastingRequest = WeatherRequest(abstractId, "nowcasting", request.providerId)
                    val nowcastingRecord = ForecastWeatherRecord(resolvedEscapedId, "nowcasting", providerId)
                    nowcastingRecord.readNowcastingJson(weatherNode, nowcastingNode)
                    updateCache(nowcastingRequest, json, nowcastingRecord)
                }
            }

            "forecast" -> {
                val record = ForecastWeatherRecord(resolvedEscapedId, requestId, providerId)
                record.readForecastJson(weatherNode)
                record.url = task.url
                val updateTimeGmt = record.updateTime
                val nowGmt = TimeUtil.nowGmt()
                // 172800000 ms is two days; a stale forecast is logged but still cached.
                if (nowGmt - updateTimeGmt > 172800000L) {
                    Logger.error("ForecastWeatherRecord update time is older than 2 days, updateTime=$updateTimeGmt, gmt=$nowGmt")
                }
                updateCache(request, json, record)
            }

            else -> throw IllegalArgumentException("Unknown request type $requestId")
        }

        updateServerLocationInfo(task)

        // Runs after every cache update so the change event goes out only once records and
        // location info are in place.
        validateAction.invalidate()
        val e = WeatherCacheChangeEvent(resolvedEscapedId, requestId, providerId)
        onWeatherChange.dispatch(e)
    }

    /**
     * Example: a forecast downloaded 6 days ago has age 518400000, which is at least 432000000, so
     * it is removed. A "current" record 12 hours old has age 43200000, below 86400000, so it is
     * kept.
     */
    private fun purgeRecords() {
        AppEnvironment.threadController.checkThread()
        if (AppEnvironment.currentTimeMs() - lastPurgeGmt < 86400000L) return
        var count = 0
        val it = recordMap.entries.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            val record = recordMap[entry.key]!!
            val ageGc = if ("forecast" == record.requestId) FORECAST_WEATHER_EXPIRATION_MS else CURRENT_WEATHER_EXPIRATION_MS
            if (AppEnvironment.currentTimeMs() - record.downloadTimeAsDate < ageGc) continue
            it.remove()
            count++
        }
        lastPurgeGmt = AppEnvironment.currentTimeMs()
        if (count == 0) return
        Logger.info(LOG_TAG, "purgeRecords: purged $count. Record count ${recordMap.size}")
    }

    /**
     * Without a running save, starts a SaveTask at once with the flagged records; with one
     * running, only sets isSavePending.
     */
    private fun save() {
        Logger.info(LOG_TAG, "WeatherCache.save()")
        AppEnvironment.threadController.checkThread()
        if (runningSaveTask != null) {
            log("save: Attempt to save while saving")
            isSavePending = true
            return
        }
        val task = SaveTask(findRecordsToSave())
        task.name = "myRunningSaveTask"
        task.onFinishSignal.add(onSaveTaskFinish)
        runningSaveTask = task
        task.start()
    }


    /**
     * Detaches from the finished task. If another save was asked for meanwhile, it starts a new
     * SaveTask with the records flagged since. Otherwise it clears runningSaveTask and runs a
     * deferred clearMemory.
     */
    private val onSaveTaskFinish = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            runningSaveTask?.onFinishSignal?.remove(this)
            if (isSavePending) {
                isSavePending = false
                Logger.info("restarting save task ...")
                val task = SaveTask(findRecordsToSave())
                task.name = "myRunningSaveTask"
                task.onFinishSignal.add(this)
                runningSaveTask = task
                runningSaveTask?.start()
            } else {
                runningSaveTask = null
                if (isClearMemoryPending) {
                    clearMemory()
                }
            }
        }
    }

    /**
     * With no httpHeaders object, the method returns before touching the record, so the new record
     * is neither updated nor stored.
     */
    private fun updateCache(request: WeatherRequest, json: JsonObject, record: WeatherCacheRecord) {
        val now = TimeUtil.nowGmt()
        val httpHeaders = json["httpHeaders"]?.jsonObject
        if (httpHeaders == null) {
            Logger.warning("WeatherCache.this.fillResponse(), httpHeaders missing")
            return
        }
        val maxAgeNode = httpHeaders["maxAge"]
        val maxAgePrimitive = maxAgeNode?.jsonPrimitive
        val maxAgeString = maxAgePrimitive?.content
        // Stays -1 when maxAge is missing or not an integer; the -1 is then stored as
        // outdatedAgeSec.
        var httpCacheAgeSec: Int = -1
        if (maxAgeNode == null || maxAgePrimitive == null || maxAgeString == null) {
            ErrorLog.logException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"))
        } else {
            try {
                httpCacheAgeSec = maxAgeString.toInt()
            } catch (e: NumberFormatException) {
                ErrorLog.logException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error"))
            }

        }
        // Example: maxAge "100000" exceeds 86400 and is capped to 86400 seconds, one day.
        if (httpCacheAgeSec > MAX_AGE_LIMIT_SEC) {
            Logger.error("WeatherCache, maxAgeSec is too large", "maxAgeSec=$httpCacheAgeSec")
            httpCacheAgeSec = MAX_AGE_LIMIT_SEC
        }

        record.error = null
        record.setSuccessfulDownloadTime(now)
        record.setDownloadTime(now)
        record.outdatedAgeSec = httpCacheAgeSec.toLong()
        record.stationId = request.stationId
        // The record is flagged here directly, so putRecord below is called with both flags false;
        // the caller dispatches the change event itself.
        record.isSavePending = true
        putRecord(request, record, false, false)
    }

    /**
     * Stores server-chosen provider and station ids only when the request did not set them itself,
     * then applies the location info only if the server part was invalidated.
     */
    private fun updateServerLocationInfo(task: WeatherDownloadTask) {
        val request = task.request
        val rawJson = checkNotNull(task.json?.jsonObject)
        val requestId = request.requestId
        val resolvedId = request.resolvedId
        val providerId = request.resolveProviderId()

        val weatherJson = rawJson["weather"]?.jsonObject

        var stationInfo: StationInfo? = null
        if (requestId == "current") {
            val stationJson = JsonUtil.findObject(weatherJson, "station")
            stationInfo = StationInfo.fromJson(stationJson)
        }

        // Without cached location info there is nowhere to store the server data, so the update is
        // skipped after logging.
        val info = LocationInfoCache.getOrNull(resolvedId)
        if (info == null) {
            Logger.error("WeatherManager.updateLocationInfo(), info missing, id=$resolvedId")
            return
        }
        val server = info.serverInfo
        if (requestId == "current") {
            if (request.providerId == null) {
                server.setProviderId("current", providerId)
            }
            if (request.stationId == null) {
                server.setStationInfo(stationInfo)
            }
        } else if (requestId == "forecast") {
            if (request.providerId == null) {
                server.setProviderId("forecast", providerId)
            }
        }

        if (server.isInvalid) {
            server.apply()
            info.requestDelta().server = true
            info.apply()
        }
    }


    /**
     * Must run on the controller's thread, because the map and the save state are changed without
     * locks.
     */
    fun afterWeatherDownload(task: WeatherDownloadTask) {
        AppEnvironment.threadController.checkThread()
        if (task.error != null) {
            onWeatherDownloadError(task)
        } else {
            onWeatherDownloadSuccess(task)
        }
    }


    /**
     * Loads through WeatherCacheRecordLoadTask without looking at or filling the map; the callback
     * may receive null.
     */
    fun asyncRequestRecord(request: WeatherRequest, callback: ((WeatherCacheRecord?) -> Unit)?) {
        val task = WeatherCacheRecordLoadTask(request)
        task.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val record = task.record
                if (callback != null) {
                    callback(record)
                }
            }
        }
        task.start()
    }

    /**
     * Cancels any scheduled validate, so records flagged but not yet saved are not written until
     * something invalidates again.
     */
    fun clearMemory() {
        validateAction.cancel()
        Logger.info("WeatherCache.clearMemory()")
        if (runningSaveTask != null) {
            isClearMemoryPending = true
        } else {
            isClearMemoryPending = false
            recordMap.clear()
        }
    }

    /**
     * On a miss with detectLocationId false it returns null. With true it builds and stores a
     * fresh record without flagging it for save.
     */
    fun getRecord(request: WeatherRequest, detectLocationId: Boolean): WeatherCacheRecord? {
        val providerId = request.resolveProviderId()
        AppEnvironment.threadController.checkThread()
        val k = createCacheKey(request.resolvedId, request.requestId, providerId)
        if (recordMap.containsKey(k)) return recordMap[k]
        var record = recordMap[k]
        // Build and remember an empty record when asked to
        if (record == null && detectLocationId) {
            record = WeatherCacheRecordLoadTask.buildCacheRecord(request)
            recordMap[k] = record
        }
        return record
    }

    /**
     * The provider falls back to the record's own provider and the id is normalized before keying.
     * isSavePending flags the record and schedules a save, and isChange dispatches
     * onWeatherChange.
     */
    fun putRecord(request: WeatherRequest, record: WeatherCacheRecord, isSavePending: Boolean, isChange: Boolean): WeatherCacheRecord {
        AppEnvironment.threadController.checkThread()
        val providerId = request.providerId ?: record.providerId
        val k = createCacheKey(LocationId.normalizeIdNotNull(request.resolvedId), request.requestId, providerId)
        recordMap[k] = record
        if (isSavePending) {
            record.isSavePending = true
            validateAction.invalidate()
        }
        if (isChange) {
            val e = WeatherCacheChangeEvent(request.resolvedId, request.requestId, providerId)
            onWeatherChange.dispatch(e)
        }
        return record
    }

    /**
     * Schedules a validate pass so the next SaveTask writes WeatherManager.userWeather if it is
     * flagged.
     */
    fun userWeatherPending() {
        validateAction.invalidate()
    }

    /**
     * Keys the record by its own fields and always dispatches a change event, but never marks it
     * for saving.
     */
    fun putRecord(record: WeatherCacheRecord) {
        AppEnvironment.threadController.checkThread()
        val k = createCacheKey(LocationId.normalizeIdNotNull(record.locationId), record.requestId, record.providerId)
        recordMap[k] = record
        val e = WeatherCacheChangeEvent(record.locationId, record.requestId, record.providerId)
        onWeatherChange.dispatch(e)
    }


    class WeatherCacheChangeEvent(
        var resolvedId: String,
        var requestId: String,
        var providerId: String?
    ) : Event("change")


    /**
     * Builds one text-save child per record, plus one for the user weather file if it is flagged.
     * Write errors are only logged and do not stop other children.
     */
    private inner class SaveTask internal constructor(recordList: List<WeatherCacheRecord>) : CompositeTask() {
        override fun doStart() {
            val e = TaskEvent(TaskEvent.startType)
            e.setTarget(this)
            onSaveTaskLaunch.dispatch(e)
            super.doStart()
        }

        init {
            val n = recordList.size
            for (i in 0 until n) {
                val record = recordList[i]
                val cacheDir = LocalFile(weatherCachePath)
                // Called once per record; it only runs when there is at least one record to write.
                cacheDir.mkdirs()
                val file = LocalFile(weatherCachePath + "/" + createCacheFileName(record))
                val json = JsonUtil.stringify(record.toJson())
                val filePath = file.path
                val fileSaveTask = FileLoaders.createTextSaveTask(filePath, json)
                fileSaveTask.onFinishCallback = object : Task.FinishCallback {
                    override fun onFinish(event: TaskEvent) {
                        val error: RsError? = fileSaveTask.error
                        if (error != null) {
                            Logger.warning("WeatherCache.SaveTask, error...\n$error")
                        }
                    }
                }
                add(fileSaveTask)
            }

            // The user weather flag is cleared when the task is built, not when the write
            // succeeds.
            val userWeather = WeatherManager.userWeather
            if (userWeather.isSavePending) {
                userWeather.isSavePending = false
                val userWeatherPath = weatherCachePath + "/" + USER_WEATHER_FILE_NAME
                val json = JsonUtil.stringify(userWeather.toJson())
                val fileSaveTask = FileLoaders.createTextSaveTask(userWeatherPath, json)
                add(fileSaveTask)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "WeatherCache"
        // Upper bound for the server's maxAge, in seconds
        private const val MAX_AGE_LIMIT_SEC = 24 * 60 * 60
        /**
         * One day; "current" and every request kind other than "forecast" use this limit in
         * purgeRecords.
         */
        private const val CURRENT_WEATHER_EXPIRATION_MS = 86400000L
        /**
         * Five days, used for "forecast" records.
         */
        private const val FORECAST_WEATHER_EXPIRATION_MS = 432000000L
        const val CACHE_FILE_EXTENSION = ".json"
        const val USER_WEATHER_FILE_NAME = "user_weather$CACHE_FILE_EXTENSION"

        fun createCacheFileName(r: WeatherCacheRecord): String {
            return createCacheFileName(r.locationId, r.requestId, r.providerId)
        }

        /**
         * Example: request "forecast" with provider "p" gives stripGn(locationId) + "_forecast_p";
         * with a null provider the suffix is left off.
         */
        fun createCacheKey(locationId: String, requestId: String, providerId: String?): String {
            var key = LocationId.stripGn(locationId) + "_" + requestId
            if (providerId != null) {
                key += "_" + providerId
            }
            return key
        }

        @JvmStatic
        fun createCacheFileName(locationId: String, requestId: String, providerId: String?): String {
            val key = createCacheKey(locationId, requestId, providerId)
            if (key.startsWith("gn:")) {
                return key.replace("gn:", "") + CACHE_FILE_EXTENSION
            } else {
                return key + CACHE_FILE_EXTENSION
            }
        }
    }
}
