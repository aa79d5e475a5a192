package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

/**
 * A landscape's description, read from its landscape file; once sealed it no longer changes. It has
 * one view or more; the first is the default view.
 */
class LandscapeManifest {
    var defaultView = LandscapeViewManifest(this)
    private val viewList = arrayListOf(defaultView)
    val views: List<LandscapeViewManifest>
        get() = viewList
    /** E.g. "picture" for a landscape made from the user's photo. */
    var type: String? = null
    var name: String? = null
    var isPanDownAllowed = true
        set(value) {
            check(!isSealed) { "manifest is sealed" }
            field = value
        }
    var isSealed = false
        private set
    /** Custom parameters for the screen orientations (1 portrait, 2 landscape), as written in the file. */
    private val orientationInfos = HashMap<Int, JsonObject>()

    /**
     * Replaces every field, views and orientations included; throws once sealed.
     */
    fun readJson(json: JsonObject) {
        check(!isSealed) { "manifest is sealed" }
        type = JsonUtil.getString(json, "type")
        name = JsonUtil.getString(json, "name")
        isPanDownAllowed = JsonUtil.getBoolean(json, "panDownAllowed", true)
        // A file without "views" is read as one view from "defaultView", or as one empty view when
        // that is missing too.
        val views = JsonUtil.getArray(json, "views") ?: JsonArray(listOf(JsonUtil.getJsonObject(json, "defaultView") ?: JsonObject(emptyMap())))
        clearViews()
        views.forEach { addView(LandscapeViewManifest(this).apply { readJson(it as JsonObject) }) }
        orientationInfos.clear()
        // Keys are the orientation numbers as text, e.g. "1"; a key that isn't a number throws.
        JsonUtil.getJsonObject(json, "orientations")?.forEach { (key, value) -> orientationInfos[key.toInt()] = value as JsonObject }
    }

    fun serializeToString(): String {
        val map = HashMap<String, JsonElement>()
        JsonUtil.putString(map, "type", type)
        JsonUtil.putString(map, "name", name)
        JsonUtil.setBoolean(map, "panDownAllowed", isPanDownAllowed, true)
        JsonUtil.put(map, "views", JsonArray(views.map { it.toJson() }))
        if (orientationInfos.isNotEmpty()) JsonUtil.put(map, "orientations", JsonObject(orientationInfos.mapKeys { it.key.toString() }))
        return JsonUtil.stringify(JsonObject(map))
    }

    /** An unsealed copy, to be edited. */
    fun copy(): LandscapeManifest = LandscapeManifest().also { it.readJson(checkNotNull(JsonUtil.parseObject(serializeToString()))) }

    fun clearViews() {
        viewList.clear()
    }

    /** The first view added becomes the default view. */
    fun addView(view: LandscapeViewManifest) {
        // After clearViews, defaultView stays the old view until this replaces it with the first
        // view added.
        if (viewList.isEmpty()) defaultView = view
        viewList.add(view)
    }

    fun getOrientationInfo(orientation: Int): JsonObject? = orientationInfos[orientation]

    fun setOrientationInfo(orientation: Int, info: JsonObject) {
        orientationInfos[orientation] = info
    }

    fun seal() {
        isSealed = true
    }
}
