package yo.lib.mp.model.location.climate

/** The seasons of a location's season map ("02.15:naked/03.15:spring/…"). */
object SeasonMap {
    /** Every season id. */
    @JvmField
    val SEASONS = arrayListOf("winter", "naked", "spring", "summer", "autumn")

    /** The season of the [month] (1 to 12) at [latitude]: by the month in the north, half a year on in the south. */
    fun seasonOf(month: Int, latitude: Float): String = when (if (latitude < 0f) (month + 5) % 12 + 1 else month) {
        12, 1, 2 -> "winter"
        in 3..5 -> "spring"
        in 6..8 -> "summer"
        else -> "autumn"
    }
}
