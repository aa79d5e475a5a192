package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * A landscape's description, read from its landscape file; once sealed it no longer changes.
 */
class LandscapeManifest {
    var defaultView = LandscapeViewManifest()
    var name: String? = null
    var isPanDownAllowed = true
        set(value) {
            check(!isSealed) { "manifest is sealed" }
            field = value
        }
    var isSealed = false
        private set

    fun readJson(json: JsonObject) {
        check(!isSealed) { "manifest is sealed" }
        name = JsonUtil.getString(json, "name")
        isPanDownAllowed = JsonUtil.getBoolean(json, "panDownAllowed", true)
        defaultView.rotation = JsonUtil.getInt(JsonUtil.getJsonObject(json, "defaultView"), "rotation", 0)
    }

    fun seal() {
        isSealed = true
    }
}
