/*
 * Holds the app-wide flags and counters of the root options node and moves them to and from its
 * JSON. Each setter hands the old and new value to invalidateOnChange before storing, so only a
 * real change asks the options to save. The same setters run inside doReadJson, where invalidate
 * asks for a save only once the options are loaded. Offer launch counts live in a map that is
 * written as a nested object.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import rs.lib.mp.json.JsonUtil

/**
 * The root of the options tree: the options of the app as a whole.
 */
object GeneralOptions : OptionsNode("general") {
    /** The build version the app was first launched with; null until the first launch sets it. */
    var installVersion: String? = null
        set(value) {
            // invalidateOnChange needs the old value, so it must run before the field is
            // overwritten; setting the same version again asks for no save.
            invalidateOnChange(field, value)
            field = value
        }

    /** The version code the app was first launched with; 0 for an install older than this option. */
    var installVersionCode = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var seenLandscapeButtonMoved_2_35 = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var wasAnyLandscapeSelected = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var wasLandscapeButtonTapped = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    @JvmStatic
    var wasPhotoLandscapeMade = false
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /** The launch count at which each offer is shown next, by offer id. */
    private val nextOfferLaunchCounts = HashMap<String, Long>()

    /**
     * An offer that was never given a count reads as 0.
     */
    @JvmStatic
    fun getNextOfferLaunchCount(offerId: String): Long = nextOfferLaunchCounts[offerId] ?: 0L

    @JvmStatic
    fun setNextOfferLaunchCount(offerId: String, launchCount: Long) {
        // HashMap.put returns the previous count or null, so the first count for an offer always
        // asks for a save, while storing 5 over 5 compares 5 with 5 and does not.
        invalidateOnChange(nextOfferLaunchCounts.put(offerId, launchCount), launchCount)
    }

    /**
     * Missing keys take the defaults passed here, such as 0 and false.
     */
    override fun doReadJson(json: JsonObject?) {
        installVersion = JsonUtil.getString(json, "installVersion")
        installVersionCode = JsonUtil.getInt(json, "installVersionCode", 0)
        seenLandscapeButtonMoved_2_35 = JsonUtil.getBoolean(json, "seenLandscapeButtonMoved_2_35", false)
        wasAnyLandscapeSelected = JsonUtil.getBoolean(json, "wasAnyLandscapeSelected", false)
        wasLandscapeButtonTapped = JsonUtil.getBoolean(json, "wasLandscapeButtonTapped", false)
        wasPhotoLandscapeMade = JsonUtil.getBoolean(json, "wasPhotoLandscapeMade", false)
        // Cleared first so that offers absent from the read JSON do not keep counts from before.
        nextOfferLaunchCounts.clear()
        // A value that is not a primitive, or whose content is not a whole number, is skipped
        // instead of failing the read.
        JsonUtil.getJsonObject(json, "nextOfferLaunchCount")?.forEach { (id, value) ->
            (value as? JsonPrimitive)?.longOrNull?.let { nextOfferLaunchCounts[id] = it }
        }
    }

    override fun doWriteJson(dst: MutableMap<String, JsonElement>) {
        JsonUtil.putString(dst, "installVersion", installVersion)
        // A code of 0, the default for old installs, is handed to put as null rather than as the
        // number 0.
        JsonUtil.put(dst, "installVersionCode", installVersionCode.takeIf { it != 0 }?.let { JsonPrimitive(it) })
        JsonUtil.setBoolean(dst, "seenLandscapeButtonMoved_2_35", seenLandscapeButtonMoved_2_35, false)
        JsonUtil.setBoolean(dst, "wasAnyLandscapeSelected", wasAnyLandscapeSelected, false)
        JsonUtil.setBoolean(dst, "wasLandscapeButtonTapped", wasLandscapeButtonTapped, false)
        JsonUtil.setBoolean(dst, "wasPhotoLandscapeMade", wasPhotoLandscapeMade, false)
        // The nested object is only written when at least one offer has a count.
        if (nextOfferLaunchCounts.isNotEmpty()) {
            JsonUtil.put(dst, "nextOfferLaunchCount", JsonObject(nextOfferLaunchCounts.mapValues { JsonPrimitive(it.value) }))
        }
    }
}
