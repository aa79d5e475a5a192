/*
 * Keeps the chosen unit system id under the key "selected" and offers the device country's system
 * as a default. selectUnitSystem asks for a save only when the id actually changes.
 */
package yo.lib.mp.model.options

import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * The unit system the weather is shown in: "metric", "us" or "uk".
 */
object UnitSystemOptions : OptionsNode("unitSystem") {
    var selectedId: String = METRIC
        private set

    /** The system of the device's country. */
    fun findDefaultUnitSystem(): String = when (Locale.getDefault().country) {
        "US", "LR", "MM" -> US
        "GB" -> UK
        else -> METRIC
    }

    fun selectUnitSystem(id: String) {
        // Compared before the assignment, since the old id is lost afterwards.
        invalidateOnChange(selectedId, id)
        selectedId = id
    }

    override fun doReadJson(json: JsonObject?) {
        // A node without "selected" reads as METRIC; the device's country is not consulted here.
        selectedId = JsonUtil.getStringOrDefault(json, "selected", METRIC)
    }

    override fun doWriteJson(dst: MutableMap<String, JsonElement>) {
        JsonUtil.putString(dst, "selected", selectedId)
    }

    const val METRIC = "metric"
    const val US = "us"
    const val UK = "uk"
}
