package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * Options set by developers: other weather and map servers.
 */
object DebugOptions : OptionsNode("debug") {
    /** The weather server's name, used by beta builds instead of the random pick. */
    var yoServerName: String? = null
    /** The map (radar) server's base url. */
    var mapServerUrl: String? = null
    /** The map server's name under the root domain, when no url is given. */
    var mapServerName: String? = null

    /**
     * Each key missing from json sets its option to null. Unlike in GeneralOptions, setting these
     * options does not call invalidate.
     */
    override fun doReadJson(json: JsonObject?) {
        yoServerName = JsonUtil.getString(json, "yoServerName")
        mapServerUrl = JsonUtil.getString(json, "mapServerUrl")
        mapServerName = JsonUtil.getString(json, "mapServerName")
    }

    override fun doWriteJson(dst: MutableMap<String, JsonElement>) {
        JsonUtil.putString(dst, "yoServerName", yoServerName)
        JsonUtil.putString(dst, "mapServerUrl", mapServerUrl)
        JsonUtil.putString(dst, "mapServerName", mapServerName)
    }
}
