package yo.lib.mp.model.location.climate

/** The seasons of a location's season map ("02.15:naked/03.15:spring/…"). */
object SeasonMap {
    /** Every season id. */
    @JvmField
    val SEASONS = arrayListOf("winter", "naked", "spring", "summer", "autumn")

    /**
     * The season of the local date [month] (1 to 12), [day] in [map]: that of the entry with the latest
     * "MM.dd" on or before the date; a date before the first entry takes the year's last entry.
     */
    fun seasonOf(map: String, month: Int, day: Int): String {
        // Zero padding makes string order the same as date order.
        val date = "%02d.%02d".format(month, day)
        val entries = map.split('/').map { it.substringBefore(':') to it.substringAfter(':') }.sortedBy { it.first }
        // For example, 01.10 with "03.15:spring/12.01:winter" comes before every entry, so winter,
        // the year's last entry, applies.
        return (entries.lastOrNull { it.first <= date } ?: entries.last()).second
    }
}
