package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * One view of a landscape; a photo view may be rotated by 0, 90, 180 or 270 degrees. A photo view
 * may want its sky cut out ([wantSky]) and remembers whether the sky was found automatically.
 */
class LandscapeViewManifest(val manifest: LandscapeManifest) {
    var rotation = 0
    var wantSky = false
    var wasSkyAutoMasked = false
    /** The horizon's height in the photo, in pixels from the top; NaN when not known. */
    var horizonLevel = Float.NaN

    fun readJson(json: JsonObject) {
        // Keys missing from the file fall back to no rotation and no sky.
        rotation = JsonUtil.getInt(json, "rotation", 0)
        wantSky = JsonUtil.getBoolean(json, "wantSky", false)
        wasSkyAutoMasked = JsonUtil.getBoolean(json, "wasSkyAutoMasked", false)
        horizonLevel = JsonUtil.getFloat(json, "horizonLevel")
    }

    fun toJson(): JsonObject {
        val map = HashMap<String, JsonElement>()
        JsonUtil.setBoolean(map, "wantSky", wantSky, false)
        JsonUtil.setBoolean(map, "wasSkyAutoMasked", wasSkyAutoMasked, false)
        JsonUtil.putFloat(map, "horizonLevel", horizonLevel)
        // Rotation is written as a whole number, e.g. 90.
        JsonUtil.putLong(map, "rotation", rotation.toLong())
        return JsonObject(map)
    }
}
