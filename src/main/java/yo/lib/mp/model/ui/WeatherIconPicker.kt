package yo.lib.mp.model.ui

import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * Picks the icons that show the weather; it lives as long as its owner.
 */
class WeatherIconPicker {
    var isDisposed = false
        private set

    /**
     * The icon of the weather: precipitation first, then the clouds; clear and partly cloudy skies
     * have night icons.
     */
    fun pickNativeIconOffset(weather: MomentWeather, isNight: Boolean): Int {
        // Without weather there is nothing to draw, so no icon is given.
        if (!weather.have) return WeatherIcon.UNSUPPORTED
        val precipitation = weather.sky.precipitation
        if (precipitation.have()) {
            // Snow ignores intensity because there is only one snow icon.
            if (precipitation.mode == "snow") return WeatherIcon.SNOW
            // A missing or unknown intensity falls back to the plain rain icon.
            return when (precipitation.intensity) {
                "light" -> WeatherIcon.LIGHT_RAIN
                "heavy" -> WeatherIcon.HEAVY_RAIN
                else -> WeatherIcon.RAIN
            }
        }
        // Only dry skies reach this point. Missing or unknown clouds give UNSUPPORTED.
        return when (weather.sky.clouds) {
            "clear", "fair" -> if (isNight) WeatherIcon.CLEAR_NIGHT else WeatherIcon.CLEAR
            "partlyCloudy" -> if (isNight) WeatherIcon.PARTLY_CLOUDY_NIGHT else WeatherIcon.PARTLY_CLOUDY
            "mostlyCloudy" -> WeatherIcon.MOSTLY_CLOUDY
            "overcast" -> WeatherIcon.OVERCAST
            else -> WeatherIcon.UNSUPPORTED
        }
    }

    fun dispose() {
        isDisposed = true
    }
}
