/*
 * Connects the license manager to the options tree under "license". Reading hands the JSON to the
 * manager and writing lets the manager fill the map, while each manager change invalidates the
 * options so that a save follows.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.YoModel

object LicenseOptions: OptionsNode("license") {
    override fun doReadJson(json: JsonObject?) {
        YoModel.licenseManager.readJson(json)
        YoModel.licenseManager.onChange.add(onLicenseManagerChange)
    }

    override fun doWriteJson(dst: MutableMap<String, JsonElement>) {
        YoModel.licenseManager.writeJson(dst)
    }

    private val onLicenseManagerChange: () -> Unit = {
        invalidate()
    }
}
