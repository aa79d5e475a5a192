package yo.lib.mp.model.location.climate

/** The seasons of a location's season map ("02.15:naked/03.15:spring/…"). */
object SeasonMap {
    /** Every season id. */
    @JvmField
    val SEASONS = arrayListOf("winter", "naked", "spring", "summer", "autumn")
}
