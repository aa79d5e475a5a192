/*
 * Obtains a radar access token and then the radar capabilities as one composite task, reusing the
 * token or capabilities cached on YoModel.radar while they are fresh. doInit either reuses the
 * cached token or adds an auth request as a child. A good auth reply creates result and calls
 * requestCapabilitiesIfNeeded, which copies the cached capabilities or adds a capabilities
 * request. Each failure logs and returns, so result stays null without a token, and its
 * capabilities stay null when that fetch fails.
 */
package yo.lib.mp.model.radar

import core.AppEnvironment
import core.Logger
import net.HttpGetTextTask
import net.HttpTaskFactory
import platform.MpSystem
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.model.YoModel

class CapabilitiesLoadTask(
        private val baseUrl: String,
        private val user: String,
        private val password: String
) : CompositeTask() {
	/**
	 * Null until a token is known; handleCapsTaskFinish later fills in its capabilities in place.
	 */
	var result: CapabilitiesLoadTaskResult? = null
		private set

	private fun handleAuthTaskFinish(authTask: HttpGetTextTask) {
		val error = authTask.error
		val responseText: String? = authTask.text
		Logger.debug(YoRadar.LOG_TAG, "handleAuthTaskFinish error=${error}, response empty=${responseText == null || (responseText.length == 0)}")

		if (authTask.error != null) {
			return
		}

		if (responseText.isNullOrEmpty()) {
			return
		}

		val json = JsonUtil.parse(responseText)
		val authenticationData = AuthenticationData.parseJson(json)
		if (authenticationData == null || authenticationData.accessToken.isNullOrEmpty()) {
			Logger.debug(YoRadar.LOG_TAG, "auth token missing")
			return
		}

		// The receive time is what YoRadar.isAuthenticationDatValid measures expiresIn from.
		authenticationData.timestamp = AppEnvironment.currentTimeMs()
		authenticationData.authHeaderValue = "Bearer ${authenticationData.accessToken}"
		// Created before the capabilities request because requestCapabilities reads the header
		// value from it.
		result = CapabilitiesLoadTaskResult(authenticationData, null)

		requestCapabilitiesIfNeeded()
	}

	private fun handleCapsTaskFinish(capsTask: HttpGetTextTask) {
		val error = capsTask.error
		val responseText: String? = capsTask.text
		Logger.debug(YoRadar.LOG_TAG, "handleCapsTaskFinish error=$error, response empty=${responseText == null || (responseText.isEmpty())}")

		if (capsTask.error != null) {
			return
		}

		if (responseText.isNullOrEmpty()) {
			Logger.debug(YoRadar.LOG_TAG, "handleCapsTaskFinish response null or empty")
			return
		}

		val json = JsonUtil.parse(responseText)
		val capabilitiesData = CapabilitiesData.parseJson(json)
		if (capabilitiesData == null) {
			Logger.debug(YoRadar.LOG_TAG, "handleCapsTaskFinish invalid json")
			return
		}

		// The timestamp lets the YoRadar capabilities getter expire this value after
		// capabilitiesExpiredTimeoutMs.
		result?.capabilities = Capabilities(capabilitiesData, AppEnvironment.currentTimeMs())
	}

	private fun requestAuthToken() {
		Logger.debug(YoRadar.LOG_TAG, "requestAuthToken")
		var url = RadarServer.buildAuthUrl(baseUrl, user, password)
		// Older Android versions go through a plain HTTP endpoint.
		if (MpSystem.isAndroid() && MpSystem.getApiLevel() < 21) {
			url = "http://radar.weather.example/authorize/hlep"
		}
		val task = HttpTaskFactory.createRequestTask(url, "")
		task.onFinishSignal.add { handleAuthTaskFinish(task) }
		add(task)
	}

	private fun requestCapabilities() {
		Logger.debug(YoRadar.LOG_TAG, "requestCapabilities")
		val url = RadarServer.buildCapabilitiesUrl(baseUrl)
		val capsTask = HttpTaskFactory.createGetTextTask(url)
		// checkNotNull throws IllegalStateException when no header value is present.
		capsTask.headers = mapOf(
				"Authorization" to checkNotNull(result?.authenticationData?.authHeaderValue)
		)
		capsTask.onFinishSignal.addOnce { handleCapsTaskFinish(capsTask) }
		add(capsTask)
	}

	private fun requestCapabilitiesIfNeeded() {
		val capabilities = YoModel.radar.capabilities
		// With a 30-minute timeout (1,800,000 ms), capabilities fetched 600,000 ms ago are reused;
		// at 1,800,000 ms or older a new request is made.
		if (capabilities != null && AppEnvironment.currentTimeMs() - capabilities.timestamp < YoModel.radar.capabilitiesExpiredTimeoutMs) {
			Logger.debug(YoRadar.LOG_TAG, "using cached capabilities ...")
			// The cached object keeps its original timestamp, so copying it back into YoRadar does
			// not extend its life.
			result = CapabilitiesLoadTaskResult(result?.authenticationData, YoModel.radar.capabilities)
			return
		}

		requestCapabilities()
	}

	override fun doInit() {
		// A valid cached token skips the auth request; otherwise capabilities wait for the auth
		// reply.
		if (YoModel.radar.isAuthenticationDatValid) {
			Logger.debug(YoRadar.LOG_TAG, "using cached token ...")
			result = CapabilitiesLoadTaskResult(YoModel.radar.authenticationData, null)
			requestCapabilitiesIfNeeded()
		} else {
			requestAuthToken()
		}
	}
}
