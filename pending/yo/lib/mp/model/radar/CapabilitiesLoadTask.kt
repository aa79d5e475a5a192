package yo.lib.mp.model.radar

import core.AppEnvironment
import core.Logger
import net.AuthRequestTask
import net.CapabilitiesRequestTask
import net.Http
import platform.Device
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.model.YoModel

class CapabilitiesLoadTask(
        private val baseUrl: String,
        private val user: String,
        private val password: String
) : CompositeTask() {
	var result: CapabilitiesLoadTaskResult? = null
		private set

	private fun handleAuthTaskFinish(authTask: AuthRequestTask) {
		val error = authTask.error
		val responseText: String? = authTask.text
		Logger.debug(YoRadar.LOG_TAG, "handleAuthTaskFinish error=${error}, response empty=${responseText == null || (responseText.length == 0)}")

		if (authTask.error != null) {
			return
		}

		if (responseText.isNullOrEmpty()) {
			return
		}

		val json = JsonUtils.parse(responseText)
		val authenticationData = AuthenticationData.parseJson(json)
		if (authenticationData == null || authenticationData.accessToken.isNullOrEmpty()) {
			Logger.debug(YoRadar.LOG_TAG, "auth token missing")
			return
		}

		authenticationData.timestamp = AppEnvironment.now()
		authenticationData.authHeaderValue = "Bearer ${authenticationData.accessToken}"
		result = CapabilitiesLoadTaskResult(authenticationData, null)

		requestCapabilitiesIfNeeded()
	}

	private fun handleCapsTaskFinish(capsTask: CapabilitiesRequestTask) {
		val error = this.error
		val responseText: String? = capsTask.text
		Logger.debug(YoRadar.LOG_TAG, "handleCapsTaskFinish error=$error, response empty=${responseText == null || (responseText.isEmpty())}")

		if (capsTask.error != null) {
			return
		}

		if (responseText.isNullOrEmpty()) {
			Logger.debug(YoRadar.LOG_TAG, "handleCapsTaskFinish response null or empty")
			return
		}

		val json = JsonUtils.parse(responseText)
		val capabilitiesData = CapabilitiesData.parseJson(json)
		if (capabilitiesData == null) {
			Logger.debug(YoRadar.LOG_TAG, "handleCapsTaskFinish invalid json")
			return
		}

		result?.capabilities = Capabilities(capabilitiesData, AppEnvironment.now())
	}

	private fun requestAuthToken() {
		Logger.debug(YoRadar.LOG_TAG, "requestAuthToken")
		var url = RadarServer.buildAuthUrl(baseUrl, user, password)
		// Older Android versions go through a plain HTTP endpoint.
		if (Device.isAndroid && Device.sdkVersion < 21) {
			url = "http://radar.weather.example/authorize/hlep"
		}
		val task = Http.post(url, "")
		task.onFinishSignal.listen { handleAuthTaskFinish(task) }
		add(task)
	}

	private fun requestCapabilities() {
		Logger.debug(YoRadar.LOG_TAG, "requestCapabilities")
		val url = RadarServer.buildCapabilitiesUrl(baseUrl)
		val capsTask = Http.get(url)
		capsTask.headers = mapOf(
				"Authorization" to checkNotNull(result?.authenticationData?.authHeaderValue)
		)
		capsTask.onFinishSignal.listenOnce { handleCapsTaskFinish(capsTask) }
		add(capsTask)
	}

	private fun requestCapabilitiesIfNeeded() {
		val capabilities = YoModel.radar.capabilities
		if (capabilities != null && AppEnvironment.now() - capabilities.timestamp < YoModel.radar.capabilitiesExpiredTimeoutMs) {
			Logger.debug(YoRadar.LOG_TAG, "using cached capabilities ...")
			result = CapabilitiesLoadTaskResult(YoModel.radar.authenticationData, YoModel.radar.capabilities)
			return
		}

		requestCapabilities()
	}

	override fun doInit() {
		if (YoModel.radar.isAuthenticationDatValid) {
			Logger.debug(YoRadar.LOG_TAG, "using cached token ...")
			result = CapabilitiesLoadTaskResult(YoModel.radar.authenticationData, null)
			requestCapabilitiesIfNeeded()
		} else {
			requestAuthToken()
		}
	}
}
