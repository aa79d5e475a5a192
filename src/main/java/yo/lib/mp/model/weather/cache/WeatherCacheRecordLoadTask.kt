/*
 * Finds the cache record for one weather request, first in the in-memory WeatherCache and
 * otherwise from a JSON file on disk. The constructor and doStart both query the cache, and doNeed
 * reports false once a record exists. On a disk hit the record is built for the request kind,
 * filled by readJson and put into the cache. A missing file finishes the task with record still
 * null.
 */
package yo.lib.mp.model.weather.cache

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDiskLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import core.AppEnvironment
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

class WeatherCacheRecordLoadTask(val request: WeatherRequest) : Task() {
    var record: WeatherCacheRecord? = null
        private set

    init {
        threadController = AppEnvironment.threadController
        this.name = "WeatherLoadFromCacheTask, request=" + request.requestId
        this.label = "Updating weather"
        val cache: WeatherCache = WeatherManager.getCache()
        record =cache.getRecord(request, false)
    }

    /**
     * A cancelled task does not call done().
     */
    private fun onRecordTaskFinish() {
        if (this.isCancelled) return
        done()
    }

    override fun doStart() {
        val request: WeatherRequest = this.request
        val cache: WeatherCache = WeatherManager.getCache()
        record = cache.getRecord(request, false)
        // A cache hit finishes at once, without any disk access.
        if (record != null) {
            done()
            return
        }
        val key: String = WeatherCache.createCacheFileName(request.resolvedId, request.requestId, request.resolveProviderId())
        val loadTask = JsonDiskLoadTask("cache://weather/" + key)
        // A missing file is not an error here; it yields a null mpJson and the task finishes
        // without a record.
        loadTask.isNoFileOk = true
        loadTask.onFinishSignal.add(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val mpJson: JsonObject? = loadTask.mpJson
                if (mpJson == null) {
                    onRecordTaskFinish()
                    return
                }
                val record = WeatherCacheRecordLoadTask.Companion.buildCacheRecord(request)
                record.readJson(mpJson)
                // The loaded record is put into the cache so that later requests find it without
                // another disk read.
                cache.putRecord(record)
                this@WeatherCacheRecordLoadTask.record = record
                onRecordTaskFinish()
            }
        })
        loadTask.start()
    }

    override fun doNeed(): Boolean {
        return record == null
    }

    companion object {
        /**
         * "current" maps to CurrentWeatherRecord and both "forecast" and "nowcasting" map to
         * ForecastWeatherRecord; any other id throws IllegalArgumentException.
         */
        fun buildCacheRecord(request: WeatherRequest): WeatherCacheRecord {
            val locationId: String = request.resolvedId
            val requestId: String = request.requestId
            val providerId: String = request.resolveProviderId()
            val record: WeatherCacheRecord
            if (requestId == "current") {
                record = CurrentWeatherRecord(locationId, requestId, providerId)
            } else if (requestId == "forecast" || requestId == "nowcasting") {
                record = ForecastWeatherRecord(locationId, requestId, providerId)
            } else {
                throw IllegalArgumentException("Unknown request id " + request.requestId)
            }
            return record
        }
    }
}
