package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonElement
import f6.EarthPosition
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonUtil

/**
 * A location as the server describes it (its "l" node): id, name, country, time zone, city of a
 * district, coordinates, and the weather providers and station the server picked for it.
 * Setters mark it invalid; [apply] makes it valid again. [toJson] gives the node back with those
 * changes.
 */
class ServerLocationInfo(node: JsonObject?) {
    var id: String = ""
        private set
    var name: String? = null
        private set
    var countryId: String? = null
        private set
    /** Hours from GMT. */
    var timeZone = 0f
        private set
    /** Where the location is; null when the server gave no coordinates. */
    var earthPosition: EarthPosition? = null
        private set
    /** The city a district belongs to; null for a city. */
    var cityId: String? = null
        private set
    var digest: String? = null
        private set
    var cityDigest: String? = null
        private set
    /** Notable dates: kind to "MM-dd" days. */
    private val notableDates = HashMap<Int, List<String>>()
    private val providerIds = HashMap<String, String>()
    var stationInfo: StationInfo? = null
        private set
    /** The landscapes the server offers for the location; null when it names none. */
    var landscapeItems: Array<LandscapeItem>? = null
        private set
    /** The location's seasons by date ("02.15:naked/03.15:spring/…"); null when the server gives none. */
    var seasonMap: String? = null
        private set
    var isInvalid = false
        private set
    private var node: JsonObject? = null

    init {
        readServerNode(node)
    }

    fun readServerNode(node: JsonObject?) {
        this.node = node
        // A node without an id gives the id "gn:".
        id = LocationId.normalizeId(JsonUtil.getString(node, "id") ?: "")
        name = JsonUtil.getString(node, "name")
        countryId = JsonUtil.getString(node, "country_id")
        timeZone = parseTimeZone(JsonUtil.getString(node, "e_time_zone"))
        val latitude = JsonUtil.getFloat(node, "latitude")
        val longitude = JsonUtil.getFloat(node, "longitude")
        // A NaN latitude or longitude leaves the position null, and LocationInfo.earthPosition
        // then throws.
        earthPosition = if (latitude.isNaN() || longitude.isNaN()) null else EarthPosition(latitude, longitude)
        cityId = JsonUtil.getString(node, "city")
        digest = JsonUtil.getString(node, "e_digest")
        cityDigest = JsonUtil.getString(node, "e_city_digest")
        notableDates.clear()
        JsonUtil.getArray(node, "notable_dates")?.forEach {
            // An entry without a kind goes under kind 0. A later entry of the same kind replaces
            // the earlier one.
            notableDates[JsonUtil.getInt(it, "kind", 0)] = JsonUtil.getArray(it, "days")?.map { it.jsonPrimitive.content } ?: emptyList()
        }
        providerIds.clear()
        // Only "currentProviderId" and "forecastProviderId" are read. toJson writes back the same
        // two keys.
        for (requestId in listOf("current", "forecast")) {
            JsonUtil.getString(node, requestId + "ProviderId")?.let { providerIds[requestId] = it }
        }
        seasonMap = JsonUtil.getString(node, "season_map")
        stationInfo = StationInfo.fromJson(JsonUtil.getJsonObject(node, "station"))
        // An item without an id gets "" as its short id, and version 1 when "v" is missing.
        landscapeItems = JsonUtil.findArray(node, "landscapes/l")?.map {
            LandscapeItem(JsonUtil.getString(it, "id") ?: "", JsonUtil.getInt(it, "v", 1), JsonUtil.getString(it, "name"))
        }?.toTypedArray()
    }

    /** The server node, with the providers and the station set since it was read. */
    fun toJson(): JsonObject {
        // Starts from the node as read, so keys this class does not parse are kept. Only the id,
        // the providers and the station are written over them.
        val map = JsonUtil.toMutableMap(node)
        JsonUtil.putString(map, "id", id)
        for (requestId in listOf("current", "forecast")) JsonUtil.putString(map, requestId + "ProviderId", providerIds[requestId])
        JsonUtil.put(map, "station", stationInfo?.let { station -> JsonObject(HashMap<String, JsonElement>().also { station.writeJson(it) }) })
        return JsonObject(map)
    }

    fun isDistrict(): Boolean = cityId != null

    fun requireCityId(): String = checkNotNull(cityId)

    fun isNotableDate(day: String, kind: Int): Boolean = notableDates[kind]?.contains(day) == true

    fun getProviderId(requestId: String): String? = providerIds[requestId]

    fun setProviderId(requestId: String, providerId: String?) {
        // Setting the same provider keeps the info valid.
        if (providerIds[requestId] == providerId) return
        if (providerId == null) providerIds.remove(requestId) else providerIds[requestId] = providerId
        isInvalid = true
    }

    fun setStationInfo(stationInfo: StationInfo?) {
        // Stations are compared by id only, so a station with the same id but other fields is not
        // stored.
        if (this.stationInfo?.id == stationInfo?.id) return
        this.stationInfo = stationInfo
        isInvalid = true
    }

    fun apply() {
        isInvalid = false
    }

    /** One landscape that the server offers for the location; items are equal when their landscape is. */
    class LandscapeItem(val shortId: String, val version: Int, val name: String?) {
        var isNew = false
        var isReloadRequired = false

        /**
         * Version and name are ignored, so a set keeps whichever of two versions of a landscape
         * came first.
         */
        override fun equals(other: Any?): Boolean = other is LandscapeItem && other.shortId == shortId

        override fun hashCode(): Int = shortId.hashCode()
    }

    companion object {
        /** "+05:30" or "-3" to hours; 0 when missing. */
        fun parseTimeZone(text: String?): Float {
            if (text.isNullOrEmpty()) return 0f
            val parts = text.split(':')
            // Hours that do not parse give 0, and the minutes are then ignored.
            val hours = parts[0].toFloatOrNull() ?: return 0f
            val minutes = (parts.getOrNull(1)?.toFloatOrNull() ?: 0f) / 60f
            // The minutes take the sign of the hours. "+05:30" gives 5.5, "-03:30" gives -3 - 0.5
            // = -3.5, and "-0:30" gives -0.5, because the text's sign is checked and not that of
            // the hours.
            return if (text.startsWith("-")) hours - minutes else hours + minutes
        }
    }
}
