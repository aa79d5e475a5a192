package app.stations

import yo.lib.mp.model.weather.icon.WeatherIcon

/**
 * The weather a row or a station shows: the temperature as text and the icon's offset.
 */
class WeatherItem {
    /**
     * Null until a temperature is set; toString then prints "temperature=null".
     */
    var temperatureText: String? = null
    var iconOffset = WeatherIcon.UNSUPPORTED

    override fun toString(): String = "temperature=$temperatureText, icon=$iconOffset"
}
