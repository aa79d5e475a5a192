/*
 * Builds a LandscapeInfo for a bundled native landscape from its manifest JSON text. The manifest
 * is parsed and sealed, and the local asset path is derived from the mapped id without its native
 * prefix.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.jsonObject
import rs.lib.mp.json.JsonUtil

class NativeLandscapeDescription(var manifestJsonText : String) {
    fun createInfo() : LandscapeInfo {
        val manifestOldJson = JsonUtil.parse(manifestJsonText)
        val manifestJson = manifestOldJson.jsonObject
        val manifest = LandscapeManifest()
        manifest.readJson(manifestJson)
        // Pan-down is turned off for native landscapes before seal fixes the manifest.
        manifest.isPanDownAllowed = false
        manifest.seal()

        // The cast throws when the manifest has no id.
        val id = JsonUtil.getString(manifestJson, "id") as String
        val info = LandscapeInfo(id)
        info.manifest = manifest

        // the assets folder is named by the new id without the native prefix
        var shortId = NativeLandscapeIds.oldIdToNewId(id)
        // For example, "com.yowindow.village2" maps to "com.yowindow.village", and stripping the
        // prefix gives the localPath "landscape/village".
        if (id.indexOf(NativeLandscapeIds.NATIVE_ID_PREFIX) != -1) shortId = shortId.substring(NativeLandscapeIds.NATIVE_ID_PREFIX.length)
        info.localPath = ASSETS_PATH + "/" + shortId
        return info
    }

    companion object {
        private const val ASSETS_PATH = "landscape"
    }
}
