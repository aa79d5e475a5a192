package yo.lib.mp.model.location

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import f6.EarthPosition
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * A location: what the server says of it, and the landscape the user bound to it. Changes are
 * gathered in a delta ([requestDelta]) and sent through [onChange] by [apply].
 */
class LocationInfo(val serverInfo: ServerLocationInfo) {
    val onChange = Signal<Event>()
    var cityInfo: LocationInfo? = null
    private var delta: LocationInfoDelta? = null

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

    /** The landscape the user chose for the location, or "#global" for the default one. */
    var landscapeId: String? = null
        set(value) {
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
        val day = DAY_FORMAT.format(Instant.ofEpochMilli(localTime).atOffset(ZoneOffset.UTC))
        return serverInfo.isNotableDate(day, kind)
    }

    fun requestDelta(): LocationInfoDelta = delta ?: LocationInfoDelta(id).also { delta = it }

    fun apply() {
        val delta = delta ?: return
        this.delta = null
        onChange.dispatch(DataEvent("change", delta))
    }

    override fun toString(): String = "id=$id, name=$name, country=$countryId, timeZone=$timeZone"

    companion object {
        private val DAY_FORMAT = DateTimeFormatter.ofPattern("MM-dd")
        private val FORMER_SOVIET_COUNTRIES = setOf(
            "ru", "by", "ua", "kz", "uz", "kg", "tj", "tm", "az", "am", "ge", "md", "lv", "lt", "ee",
        )
    }
}
