/*
 * Holds one weather interval, with its start and end times, MomentWeather, update time and request
 * id. Intervals can be chained through next.
 */
package yo.lib.mp.model.weather

import time.TimeUtil
import text.Format

class WeatherInterval {
    var weather: MomentWeather = MomentWeather()
        private set
    var start: Long = 0

    var end: Long = 0

    @JvmField
    var updateTime: Long = 0
    @JvmField
    var next: WeatherInterval? = null

    @JvmField
    var requestId: String? = null

    constructor()

    /**
     * Copy its own data from source
     */
    constructor(source: WeatherInterval) {
        this.start = source.start
        this.end = source.end
        this.next = source.next
        this.weather.setContent(source.weather)
        this.updateTime = source.updateTime
        this.requestId = source.requestId
    }

    /**
     * Only the directly following interval is printed, shallowly, so the rest of the chain is not
     * shown.
     */
    override fun toString(): String {
        var result = toStringShallow()
        val next = this.next
        if (next != null) result += StringBuilder("\nnext...\n").append(Format.format(next.toStringShallow())).toString()
        return result
    }

    fun toStringShallow(): String {
        var result = "start=" + TimeUtil.formatTime(start)
        result += "\nend=" + TimeUtil.formatTime(end)
        result += "\nweather...\n" + Format.format(weather.toString())
        return result
    }

    fun dispose() {}
}
