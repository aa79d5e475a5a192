package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil

/**
 * The server's answer to a showcase version check: {"version_timestamp": "..."}.
 */
class ServerShowcaseVersionModel(val versionTimestamp: String?) {
    companion object {
        /**
         * The timestamp is kept as the server's text; it is not parsed.
         */
        @JvmStatic
        fun fromJson(json: JsonElement) = ServerShowcaseVersionModel(JsonUtil.getString(json, "version_timestamp"))
    }
}
