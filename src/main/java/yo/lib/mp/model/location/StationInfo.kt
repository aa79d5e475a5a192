/*
 * Holds one weather station's id, name, type, distance and position, bound to a thread through
 * ThreadBoundObject so that most setters and the JSON methods assert the calling thread. readJson
 * fills an instance from a JSON object and writeJson puts the same fields into a map. Ids are
 * normalised in two stages: the id setter drops a leading deprecated prefix, while cleanId and the
 * name read from JSON drop the provider prefixes through stripAerisPrefix. The companion builds
 * instances from JSON and holds the type and prefix constants.
 */
package yo.lib.mp.model.location

import f6.EarthPosition
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import landscape.tasks.ErrorLog
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.ThreadBoundObject
import rs.lib.mp.thread.ThreadController
import java.util.Locale

class StationInfo : ThreadBoundObject {
    /**
     * The field is cleared first, so assigning null always leaves id null.
     */
    var id: String? = null
        set(value) {
            assertThread()
            field = null
            if (value != null) {
                // Only a leading prefix is stripped, e.g. "pws:ABC" becomes "ABC".
                val deprecatedIndex = value.indexOf(DEPRECATED_PWS_PREFIX)
                field = value
                // A prefix found later in the string is kept, e.g. "x pws:1" stays unchanged.
                if (deprecatedIndex == 0) {
                    field = value.substring(DEPRECATED_PWS_PREFIX.length)
                }
            }
        }
    var name: String? = null
        set(value) {
            assertThread()
            field = value
        }
    var type = TYPE_METAR
    var distanceKm = Float.NaN
        set(value) {
            assertThread()
            field = value
        }
    var earthPosition: EarthPosition? = null
        set(value) {
            assertThread()
            field = value
        }

    private constructor(threadController: ThreadController?) : super(threadController)

    val cleanId: String?
        get() {
            val id = this.id
            return if (id != null) {
                simplifyId(id)
            } else {
                id
            }
        }

    val simpleId: String?
        get() = cleanId

    /**
     * Throws if id was never set.
     */
    val isFree: Boolean
        get() {
            assertThread()
            val id = checkNotNull(this.id)
            return FREE_PWS_LIST.contains(id)
        }

    val isPws: Boolean
        get() {
            assertThread()
            // Both the pws and madis types count as personal stations, while the default metar
            // type does not.
            return TYPE_PWS == type || TYPE_MADIS == type
        }

    fun copy(): StationInfo {
        val station = StationInfo(threadController)
        // Assigning through the setter re-runs the prefix check on an id that has already been
        // stripped.
        station.id = id
        station.name = name
        station.type = type
        station.earthPosition = earthPosition?.copy()
        return station
    }

    fun readJson(json: JsonObject?): Boolean {
        assertThread()
        if (json == null) return false

        // A missing id logs the whole object and returns false, leaving the fields that were read
        // before unchanged.
        id = JsonUtil.getString(json, "id") ?: let {
            ErrorLog.putString("json", JsonUtil.stringify(json))
            ErrorLog.logException(IllegalArgumentException("id is null"))
            return false
        }

        type = JsonUtil.getString(json, "type") ?: TYPE_METAR
        name = JsonUtil.getString(json, "name")?.let { simplifyName(it) }
        val latitude = JsonUtil.getFloat(json, "latitude")
        val longitude = JsonUtil.getFloat(json, "longitude")
        // The position is replaced only when both coordinates are numbers; otherwise any earlier
        // position is kept.
        if (!(latitude.isNaN() || longitude.isNaN())) {
            earthPosition = EarthPosition(latitude, longitude)
        }
        // The distance is stored as read, so a NaN from the JSON passes through.
        distanceKm = JsonUtil.getFloat(json, "distance")
        return true
    }

    override fun toString(): String {
        return "id=" + this.id + ", name=" + this.name
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtil.putString(map, "id", id)
        JsonUtil.putString(map, "name", name)
        JsonUtil.putString(map, "type", type)
        earthPosition?.let {
            // Coordinates are written as strings although readJson reads them with getFloat.
            JsonUtil.putString(map, "latitude", it.latitude().toString())
            JsonUtil.putString(map, "longitude", it.longitude().toString())
        }
        JsonUtil.putFloat(map, "distance", distanceKm)
    }

    companion object {
        const val DEPRECATED_PWS_PREFIX = "pws:"
        const val AERIS_PWS_PREFIX = "PWS_"
        const val AERIS_MID_PREFIX = "MID_"

        const val TYPE_METAR = "metar"
        const val TYPE_MADIS = "madis"
        const val TYPE_PWS = "pws"

        private const val FREE_PWS_LIST = ""

        @JvmStatic
        fun fromJson(json: JsonObject?): StationInfo? {
            // A null thread controller is passed, and the result is returned only if readJson
            // succeeds.
            val result = StationInfo(null)
            if (!result.readJson(json)) {
                return null
            }
            return result
        }

        fun simplifyName(input: String): String {
            return stripAerisPrefix(input)
        }

        fun simplifyId(input: String): String {
            return stripAerisPrefix(input)
        }

        /**
         * The check ignores case by upper-casing with Locale.ROOT and strips at most one PWS_ and
         * then one MID_. For example, "pws_mid_A" becomes "A", but "MID_PWS_A" becomes "PWS_A",
         * because the PWS_ check runs first.
         */
        fun stripAerisPrefix(input: String): String {
            var s = Locale.ROOT
            return input.let {
                if (!it.uppercase(s).startsWith(AERIS_PWS_PREFIX)) {
                    return@let it
                }
                it.substring(AERIS_PWS_PREFIX.length)
            }.let {
                if (!it.uppercase(s).startsWith(AERIS_MID_PREFIX)) {
                    return@let it
                }
                it.substring(AERIS_MID_PREFIX.length)
            }
        }
    }
}
