package yo.lib.mp.model.weather.part

/**
 * The sky: the clouds ("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast") and the
 * precipitation.
 */
class Sky {
    var clouds: String? = null
    val precipitation = Precipitation()

    class Precipitation {
        /** "rain", "snow" or "no". */
        var mode: String? = null
        /** "light", "regular", "heavy" or "unknown". */
        var intensity: String? = null

        // A missing mode and "no" both mean no precipitation. Any other mode counts as
        // precipitation.
        fun have(): Boolean = mode != null && mode != "no"
    }

    override fun toString(): String = "clouds=$clouds, precipitation=${precipitation.mode}/${precipitation.intensity}"
}
