package yo.lib.mp.model

import core.Logger
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager

/**
 * Watches the weather loads once started: counts the failures in a row and logs when they begin and
 * when the server answers again.
 */
class WeatherResponseMonitor {
    var errorCount = 0
        private set

    fun start() {
        WeatherManager.onWeatherTaskFinish.add(::onWeatherTaskFinish)
    }

    private fun onWeatherTaskFinish(e: TaskEvent) {
        // Throws ClassCastException when the finished task is not a WeatherLoadTask.
        val task = e.taskTarget as WeatherLoadTask
        val error = task.error
        if (error == null) {
            // Recovery is logged only after failures, with their count.
            if (errorCount != 0) Logger.info("WeatherResponseMonitor", "weather loads again after $errorCount errors")
            errorCount = 0
            return
        }
        // Only the first failure in a row is logged; the ones after it are only counted.
        if (errorCount == 0) Logger.warning("WeatherResponseMonitor", "weather load failed, ${task.request}, $error")
        errorCount++
    }
}
