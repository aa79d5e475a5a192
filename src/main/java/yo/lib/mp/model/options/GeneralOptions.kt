package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * The root of the options tree: the options of the app as a whole.
 */
object GeneralOptions : OptionsNode("general") {
    /** The build version the app was first launched with; null until the first launch sets it. */
    var installVersion: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        installVersion = JsonUtil.getString(json, "installVersion")
    }

    override fun doWriteJson(dst: MutableMap<String, JsonElement>) {
        JsonUtil.putString(dst, "installVersion", installVersion)
    }
}
