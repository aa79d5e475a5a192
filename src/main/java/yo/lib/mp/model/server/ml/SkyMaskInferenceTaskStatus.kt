/*
 * Holds one server answer about a sky-mask task: the estimated processing time, the task and file
 * ids, and an optional status and error code, read from JSON by parseJson.
 */
package yo.lib.mp.model.server.ml

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil

class SkyMaskInferenceTaskStatus(
    val processingTime: Long,
    val taskParams: InferenceTaskParams,
    val errorCode: String?,
    val status: String?
) {
    override fun toString(): String {
        return "time=$processingTime, $taskParams, e=$errorCode, s=$status"
    }

    companion object {
        const val ERROR_SKY_NOT_FOUND = "sky_not_found"
        /**
         * Returns null when file_id is missing or task_id reads as the -1 default. A missing time
         * falls back to 1000 ms, and status and error_code may be null.
         */
        fun parseJson(json: JsonElement): SkyMaskInferenceTaskStatus? {
            val processingTimeMs = JsonUtil.getLong(json, "estimated_processing_time_in_milliseconds", 1000L)
            val fileId = JsonUtil.getString(json, "file_id" )
                ?: return null
            val taskId = JsonUtil.getLong(json, "task_id", -1L)
            if (taskId == -1L) {
                return null
            }
            val status = JsonUtil.getString(json, "status")
            val errorCode = JsonUtil.getString(json, "error_code")
            return SkyMaskInferenceTaskStatus(processingTimeMs, InferenceTaskParams(fileId, taskId), errorCode, status)
        }
    }
}
