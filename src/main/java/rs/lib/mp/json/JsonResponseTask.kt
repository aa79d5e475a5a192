package rs.lib.mp.json

import kotlinx.serialization.json.JsonElement

/**
 * Posts a JSON request to the url and parses the JSON answer.
 */
open class JsonResponseTask(url: String, requestJson: JsonElement) : JsonDownloadTask(url) {
    init {
        // The compact text of requestJson is fixed here, when the task is made.
        requestBody = JsonUtil.stringify(requestJson)
    }

    fun responseJson(): JsonElement? = json
}
