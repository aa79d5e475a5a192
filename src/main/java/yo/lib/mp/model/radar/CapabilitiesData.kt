/*
 * Turns the radar server's capabilities JSON into a list of layers and finds a layer by id.
 * Parsing returns null when "images" is missing, an image without an "id" is dropped, and a
 * missing "times" leaves that layer's times null.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtil

/**
 * What the radar server offers: {"images": [{"id", "name", "times": {"updated", "current", "available"}}]}.
 */
class CapabilitiesData(val layers: List<Layer>) {
    class Layer(val id: String, val name: String?, val times: TimesData?)

    /**
     * When ids repeat, the first layer with that id wins; null when none matches.
     */
    fun findLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    companion object {
        @JvmStatic
        fun parseJson(json: JsonElement): CapabilitiesData? {
            val images = JsonUtil.getArray(json, "images") ?: return null
            return CapabilitiesData(images.mapNotNull { image ->
                val id = JsonUtil.getString(image, "id") ?: return@mapNotNull null
                Layer(id, JsonUtil.getString(image, "name"), JsonUtil.getJsonObject(image, "times")?.let { TimesData.parseJson(it) })
            })
        }
    }
}
