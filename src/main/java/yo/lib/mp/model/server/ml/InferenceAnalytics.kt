/*
 * Reports server sky-inference errors and wait times as analytics events. Each event carries a
 * one-entry string map. Per-step execution times go only to the local log.
 */
package yo.lib.mp.model.server.ml

import core.Logger
import analytics.Analytics
import java.util.HashMap

object InferenceAnalytics {

    fun logServerInferenceError(cause: String) {
        val map = HashMap<String, String>()
        map["cause"] = cause
        Analytics.logEvent("server_sky_inference_error", map)
    }

    fun logServerInferenceWaitTimeInMillis(ms: Long) {
        val map = HashMap<String, String>()
        map["time_msec"] = ms.toString()
        Analytics.logEvent("server_sky_inference_time", map)
    }

    /**
     * This step timing goes only to Logger, not to Analytics.
     */
    fun logInferenceExecutionTime(step: String, ms: Long) {
        Logger.info("server_sky_inference: $step $ms ms")
    }
}
