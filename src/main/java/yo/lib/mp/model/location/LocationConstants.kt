package yo.lib.mp.model.location

/**
 * Facts about countries that the app's features depend on.
 */
object LocationConstants {
    /** Countries covered by the radar of the map server. */
    private val FORECA_RADAR_COUNTRIES = setOf(
        "at", "be", "ch", "cz", "de", "dk", "ee", "es", "fi", "fr", "gb", "hu", "ie", "it", "lt",
        "lu", "lv", "nl", "no", "pl", "pt", "se", "si", "sk",
    )

    /**
     * Case doesn't matter, so "DE" and "de" both match; null never does.
     */
    @JvmStatic
    fun isForecaRadarCountry(countryId: String?): Boolean = countryId != null && countryId.lowercase() in FORECA_RADAR_COUNTRIES
}
