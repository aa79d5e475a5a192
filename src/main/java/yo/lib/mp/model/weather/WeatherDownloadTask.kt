/*
 * Downloads weather JSON for a WeatherRequest. The URL is built once in createUrl before the base
 * task is constructed, and the request's manual flag is copied onto the task. WeatherManager is
 * told when the task starts and again after the base class handles its finish. When the JSON
 * arrives, doJsonComplete finishes the task with an error unless the root is an object with a
 * parseable weather/updateTime value.
 */
package yo.lib.mp.model.weather

import core.DebugFlags
import i18n.translate
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import landscape.tasks.ErrorLog
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.TaskEvent
import time.TimeUtil
import yo.lib.mp.model.server.YoServer

class WeatherDownloadTask
(val request: WeatherRequest) : JsonDownloadTask(createUrl(request)) {

	private val logTag = "WeatherDownloadTask@" + this.hashCode()


	init {
		manual = request.manual

	}

	// The base class handles the finish before WeatherManager is notified.
	override fun doFinish(e: TaskEvent) {
		log("doFinish()")
		super.doFinish(e)
		WeatherManager.handleWeatherDownloadTaskFinish(this)
	}

	override fun doJsonComplete() {
		log("doJsonComplete()")
		val json: JsonElement = checkNotNull(json)
		// A root that is not an object is logged and ends the task with an error, before any
		// lookup.
		if (json !is JsonObject) {
			val e = IllegalStateException("Not a json object")
			ErrorLog.logException(e)
			errorFinish(RsError("error", translate("Error"), "Not a json object"))
			return
		}
		var updateTimeObject: JsonObject? = json as JsonObject
		updateTimeObject = JsonUtil.findObject(updateTimeObject, "weather/updateTime")
		val updateTimeString = JsonUtil.getString(updateTimeObject, "value")
		// A missing or unparseable value gives an undefined time. The raw string and the url are
		// saved to ErrorLog first. When DebugFlags.isDebug is set, the exception is thrown instead
		// of logged.
		if (TimeUtil.isUndefined(TimeUtil.parseTime(updateTimeString))) {
			ErrorLog.putString("updateTimeString", updateTimeString)
			ErrorLog.putString("url", url)
			val e = IllegalStateException("updateTime missing")
			if (DebugFlags.isDebug) {
				throw e
			}
			ErrorLog.logException(e)
			errorFinish(RsError("error", translate("Update error")))
		}
	}

	// WeatherManager is notified before the base download starts.
	override fun doStart() {
		log("doStart(), url=" + url)
		WeatherManager.handleWeatherDownloadTaskStart(this)
		super.doStart()
	}

	override fun log(message: String) {}

	companion object {
		private val ARG_REQUEST = "request"

		private val ARG_CITEM = "citem"

		/**
		 * Appends parts in a fixed order: request and location, optional provider and station,
		 * request params, server params, version, flags, then the client id postfix. For example,
		 * requestId "forecast" at version 0 with no options gives
		 * serverScriptUrl?request=forecast&location=<id>&output=json&format=2 plus the postfix.
		 */
		private fun createUrl(request: WeatherRequest): String {
			val locationId = request.resolvedId
			// The id is only logged here, and the URL is still built with it.
			if (locationId == "gn:") {
				ErrorLog.putString("locationId", locationId)
				ErrorLog.logException(IllegalArgumentException("unexpected locationId"))
			}
			var url = YoServer.serverScriptUrl + "?"
			url += "request=" + request.requestId
			url += "&location=" + request.resolvedId
			if (request.providerId != null) {
				url += "&provider=" + request.providerId
				if (request.requestId == "forecast" && request.providerId == "foreca-nowcasting") {
					throw IllegalStateException("nowcasting in forecast request")
				}
			}
			if (request.stationId != null) {
				url += "&station=" + request.stationId
			}
			// Request params are copied so the cache flags never change request.params. The copy
			// is a HashMap, so its order in the URL is not fixed.
			val modifiedParams = HashMap<String?, String?>()
			modifiedParams.putAll(request.params)
			if (request.ignoreServerCache) {
				modifiedParams.put("force_update", "true")
			}
			if (request.ignoreHttpCache) {
				// A random value makes the URL differ on every call.
				modifiedParams.put("no_cache", UUID.randomUUID().toString())
			}
			for (name in modifiedParams.keys) {
				val value = modifiedParams[name]
				url += "&$name=$value"
			}
			val params = YoServer.params
			for (name in params.getKeys()) {
				val value = params.get(name)
				if (value != null) {
					url += "&$name=$value"
				} else {
					// Server params with a null value are added as bare names.
					url += "&$name"
				}
			}
			val version = YoServer.version
			if (version != 0) {
				url += "&version=" + version
			}
			if (request.background) {
				url += "&background"
			}
			if (request.clientItem != null) {
				url += "&citem=" + request.clientItem
			}
			// Version 0 also matches, since it skips the version parameter above.
			if (version < 4) {
				url += "&output=json&format=2"
			}
			if (request.manual) {
				url += "&manual"
			}
			url += YoServer.formatClientIdPostfix()
			return url
		}

	}
}
