/*
 * Keeps the radar token and capabilities in memory, refreshes them through CapabilitiesLoadTask
 * and answers per-location radar questions. load hands out one running task at a time, and its
 * finish callback copies only the non-null parts of the task result into authenticationData and
 * capabilities. The capabilities getter hides values older than the remote-config timeout. The
 * token counts as valid only within its expiresIn seconds. Reads and writes of capabilities,
 * writes of authenticationData and load all call checkThread.
 */
package yo.lib.mp.model.radar

import core.AppEnvironment
import core.Logger
import i18n.translate
import java.util.Base64
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.options.DebugOptions

class YoRadar {

	var authenticationData: AuthenticationData? = null
		set(value) {
			AppEnvironment.threadController.checkThread()
			field = value
		}

	private var loadTask: CapabilitiesLoadTask? = null
	/**
	 * Computed once, on first access, and only after YoModel.loadTask has finished, since check
	 * throws otherwise. The debug URL wins, then a host built from the debug server name, then
	 * remote config. https is downgraded to http when the config marks it broken.
	 */
	val baseUrl: String by lazy {
		check(Task.isFinishedOrNull(YoModel.loadTask))
		var result = DebugOptions.mapServerUrl
		if (result == null) {
			val serverName = DebugOptions.mapServerName
			if (serverName != null) {
				result = "http://${serverName}.${YoModel.rootDomain}"
			}
		}

		if (result == null) {
			result = YoModel.remoteConfig.getForecaRadarBaseUrl()
		}
		if (YoModel.remoteConfig.isHttpsBroken()) {
			result = result.replace("https://", "http://")
		}
		result
	}

	var capabilities: Capabilities? = null
		private set(value) {
			AppEnvironment.threadController.checkThread()
			Logger.debug(LOG_TAG, "capabilities updated")
			field = value
		}
		get() {
			AppEnvironment.threadController.checkThread()

			if (field == null) {
				return field
			}

			val expired = AppEnvironment.currentTimeMs() - field!!.timestamp >= capabilitiesExpiredTimeoutMs
			return if (expired) {
				null
			} else
				field
		}

	/**
	 * The parameter is in minutes: 30 gives 30 * 60 * 1000 = 1,800,000 ms. It is read from config
	 * on every call.
	 */
	val capabilitiesExpiredTimeoutMs: Long get() = YoModel.remoteConfig.getLongParameter("radar_capabilities_expired_timeout_min") * 60 * 1000

	val isAuthenticationDatValid: Boolean
		get() {
			// expiresIn is taken as seconds: 3600 keeps the token valid for 3,600,000 ms after the
			// timestamp set on receipt.
			return authenticationData != null && AppEnvironment.currentTimeMs() - authenticationData!!.timestamp < authenticationData!!.expiresIn * 1000L
		}

	val isLoading: Boolean
		get() {
			AppEnvironment.threadController.checkThread()
			return loadTask != null
		}

	private fun handleLoadTaskFinished(task: CapabilitiesLoadTask) {
		// A task that got no token leaves both stored values untouched.
		val result = task.result ?: return

		if (result.authenticationData != null) {
			authenticationData = result.authenticationData
		}

		if (result.capabilities != null) {
			capabilities = result.capabilities
		}
	}

	fun load(): CapabilitiesLoadTask {
		AppEnvironment.threadController.checkThread()

		// Calls made while a load runs share that task instead of starting another.
		if (loadTask != null) {
			return loadTask!!
		}

		// Both credentials are stored as base64 in remote config; a missing or undecodable value
		// becomes an empty string.
		val networkId = parseConfigString(YoModel.remoteConfig.getString("network_id_new") ?: "") ?: ""
		val password = parseConfigString(YoModel.remoteConfig.getString("content_provider_id_new") ?: "") ?: ""
		val task = CapabilitiesLoadTask(baseUrl, networkId, password)
		loadTask = task

		task.onFinishCallbackFun = fun(_) {
			// Cleared before handling, so isLoading is already false when the stored values
			// change.
			loadTask = null
			handleLoadTaskFinished(task)
		}
		task.start()
		return task
	}

	companion object {
		const val LOG_TAG = "YoRadar"

		private fun xorBytes(data: ByteArray) {
			val length = data.size
			val buffer = "Add your photo to SkyPanel"
			for (i in 0 until length) {
				data[i].toInt() xor buffer[i % buffer.length].code
			}
		}

		fun parseConfigString(base64: String): String? {
			try {
				// Bad base64 raises IllegalArgumentException, which is caught and turned into
				// null; decodeToString reads the bytes as UTF-8.
				val bytes = Base64.getDecoder().decode(base64)
				return bytes.decodeToString()
			} catch (ignore: Exception) {
			}
			return null
		}

		private fun isRadarAwareLocation(info: LocationInfo): Boolean {
			// This differs from isRadarAvailable, which checks a remote-config flag instead of the
			// country list.
			return info.isUsa || LocationConstants.isForecaRadarCountry(info.countryId)
		}

		fun isRadarAvailable(locationInfo: LocationInfo): Boolean {
			return YoModel.remoteConfig.getBoolean("foreca_radar_enabled") || locationInfo.isUsa
		}

		fun findRadarIconId(locationInfo: LocationInfo): String {
			return if (isRadarAwareLocation(locationInfo)) "radar_grey" else "map_grey"
		}

		fun findRadarLabel(locationInfo: LocationInfo): String {
			val mapLabel = translate("Map")
			return if (isRadarAwareLocation(locationInfo)) translate("Radar") else mapLabel
		}
	}
}
