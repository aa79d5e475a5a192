package yo.lib.mp.model.location

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import f6.EarthPosition
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.ThreadController

/**
 * A location: what the server says of it, and the landscape the user bound to it. Changes are
 * gathered in a delta ([requestDelta]) and sent through [onChange] by [apply]. Saved as
 * {"server": {...}, "landscape", "demo"}.
 */
class LocationInfo(serverInfo: ServerLocationInfo?) {
    var serverInfo: ServerLocationInfo = serverInfo ?: ServerLocationInfo(null)
        private set
    val onChange = Signal<Event>()
    var cityInfo: LocationInfo? = null
    private var delta: LocationInfoDelta? = null
    private var threadController: ThreadController? = null
    /** One of the locations a first run shows. */
    var isDemo = false

    val id: String
        get() = serverInfo.id

    val name: String?
        get() = serverInfo.name

    /** Hours from GMT. */
    val timeZone: Float
        get() = serverInfo.timeZone

    /** Where the location is; the server gives the coordinates of every location. */
    val earthPosition: EarthPosition
        get() = checkNotNull(serverInfo.earthPosition) { "earthPosition missing, id=$id" }

    val countryId: String?
        get() = serverInfo.countryId

    val isUsa: Boolean
        get() = countryId == "us"

    val stationInfo: StationInfo?
        get() = serverInfo.stationInfo

    /** The landscape the user chose for the location, or "#global" for the default one. */
    var landscapeId: String? = null
        set(value) {
            // Setting the same landscape again requests no delta, so apply sends nothing for it.
            if (field == value) return
            field = value
            requestDelta().landscape = true
        }

    fun findLandscapeId(): String? = landscapeId

    fun isRussia(): Boolean = countryId == "ru"

    fun isBelarus(): Boolean = countryId == "by"

    /** Outside the former Soviet countries, where a Russian speaker counts as an emigrant. */
    fun isEmigrant(): Boolean = countryId !in FORMER_SOVIET_COUNTRIES

    /** Whether the day of the local time is a notable date of this kind here. */
    fun isNotableDate(localTime: Long, kind: Int): Boolean {
        // The local time is formatted at UTC, so the "MM-dd" day is the one the local time holds
        // and not one shifted by the device's zone.
        val day = DAY_FORMAT.format(Instant.ofEpochMilli(localTime).atOffset(ZoneOffset.UTC))
        return serverInfo.isNotableDate(day, kind)
    }

    fun formatTitle(): String = name ?: id

    /** Binds the info to the thread that may change it. */
    fun setThreadController(value: ThreadController) {
        threadController = value
    }

    /** Reads the saved form; false when it has no server node with an id. */
    fun readJson(json: JsonElement): Boolean {
        val server = JsonUtil.getJsonObject(json, "server") ?: return false
        // Without this check, a node with no id would give the id "gn:" alone.
        if (JsonUtil.getString(server, "id") == null) return false
        serverInfo = ServerLocationInfo(server)
        landscapeId = JsonUtil.getString(json, "landscape")
        isDemo = JsonUtil.getBoolean(json, "demo", false)
        // Reading is not a change. The landscape setter above requested a delta, and it is dropped
        // here so apply sends nothing.
        delta = null
        return true
    }

    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtil.put(map, "server", serverInfo.toJson())
        JsonUtil.putString(map, "landscape", landscapeId)
        JsonUtil.setBoolean(map, "demo", isDemo, false)
        return JsonUtil.stringify(JsonObject(map))
    }

    /**
     * Goes through the saved form, so the copy has no delta, thread controller, cityInfo or
     * listeners.
     */
    fun copy(): LocationInfo = checkNotNull(parseJsonString(toJsonString()))

    /**
     * Made on the first change and kept until apply, so every change before apply goes out in one
     * event.
     */
    fun requestDelta(): LocationInfoDelta = delta ?: LocationInfoDelta(id).also { delta = it }

    fun apply() {
        // The thread is checked only once a controller is bound.
        threadController?.checkThread()
        val delta = delta ?: return
        // Cleared before the dispatch, so a listener that changes the info starts a new delta
        // instead of adding to the one being sent.
        this.delta = null
        onChange.dispatch(DataEvent("change", delta))
    }

    override fun toString(): String = "id=$id, name=$name, country=$countryId, timeZone=$timeZone"

    companion object {
        @JvmStatic
        fun parseJsonString(text: String): LocationInfo? {
            val json = JsonUtil.tryParse(text).element ?: return null
            // Text with no server id gives null, not an empty info.
            return LocationInfo(null).takeIf { it.readJson(json) }
        }

        /**
         * Matches the form of the days in the server's notable dates.
         */
        private val DAY_FORMAT = DateTimeFormatter.ofPattern("MM-dd")
        private val FORMER_SOVIET_COUNTRIES = setOf(
            "ru", "by", "ua", "kz", "uz", "kg", "tj", "tm", "az", "am", "ge", "md", "lv", "lt", "ee",
        )
    }
}
