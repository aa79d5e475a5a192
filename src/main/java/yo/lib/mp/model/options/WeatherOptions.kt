package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.weather.WeatherManager

/**
 * The weather options: the chosen providers and the alerts seen, as [WeatherManager] holds them.
 */
object WeatherOptions : OptionsNode("weather") {
    init {
        // Every WeatherManager change asks the options to save. Before the options are loaded, the
        // request is ignored.
        WeatherManager.onChange.add { invalidate() }
    }

    override fun doReadJson(json: JsonObject?) {
        WeatherManager.readJson(json)
    }

    override fun doWriteJson(dst: MutableMap<String, JsonElement>) {
        WeatherManager.writeJson(dst)
    }
}
