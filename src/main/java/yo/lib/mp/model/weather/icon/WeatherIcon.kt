package yo.lib.mp.model.weather.icon

/**
 * The weather icons by their offset in the app's icon set.
 */
object WeatherIcon {
    /** No icon fits: the weather is missing or says nothing of the sky. */
    const val UNSUPPORTED = -1
    /**
     * These numbers are offsets into the icon set, so changing one shows a different icon.
     */
    const val CLEAR = 0
    const val CLEAR_NIGHT = 1
    const val PARTLY_CLOUDY = 2
    const val PARTLY_CLOUDY_NIGHT = 3
    const val MOSTLY_CLOUDY = 4
    const val OVERCAST = 5
    const val LIGHT_RAIN = 6
    const val RAIN = 7
    const val HEAVY_RAIN = 8
    const val SNOW = 9
}
