package yo.lib.mp.model.weather

import kotlin.math.roundToInt
import yo.lib.mp.model.options.UnitSystemOptions

/**
 * Weather values as the user reads them.
 */
object WeatherUtil {
    /**
     * The temperature in the user's unit system, rounded: "-3°", "+5°C" with the unit and the plus
     * sign; null when the weather gives no temperature.
     */
    @JvmStatic
    @JvmOverloads
    fun formatTemperature(weather: MomentWeather, withUnit: Boolean, withPlus: Boolean = false): String? {
        val celsius = weather.temperature
        if (!celsius.isProvided) return null
        val fahrenheit = UnitSystemOptions.selectedId == UnitSystemOptions.US
        // Conversion happens before rounding. For example, 12.5 °C is 54.5 °F, written as 55°F,
        // because roundToInt rounds halves up.
        val value = (if (fahrenheit) celsius.value * 9 / 5 + 32 else celsius.value).roundToInt()
        // Zero gets no plus sign, and negatives carry their own minus.
        val sign = if (withPlus && value > 0) "+" else ""
        val unit = if (!withUnit) "" else if (fahrenheit) "F" else "C"
        return "$sign$value°$unit"
    }
}
