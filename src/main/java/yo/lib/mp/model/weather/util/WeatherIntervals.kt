package yo.lib.mp.model.weather.util

import yo.lib.mp.model.weather.WeatherInterval

/**
 * The intervals that overlap the time from [start] to [end], in their order.
 */
fun findForecastIntervalsFor(intervals: List<WeatherInterval>, start: Long, end: Long): List<WeatherInterval> =
    intervals.filter { it.end > start && it.start < end }
