package yo.lib.mp.model.location.weather

import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.alert.WeatherAlertReport

/**
 * The weather of a location: its current weather, its forecast and the alerts that came with the
 * current weather.
 */
class LocationWeather(location: Location) {
    val current = CurrentWeather(location)
    val forecast = ForecastWeather(location)
    var alertReport: WeatherAlertReport? = null
        private set

    fun mainAlertReportReady(report: WeatherAlertReport?) {
        alertReport = report
    }

    fun locationChange() {
        current.locationChange()
        forecast.locationChange()
    }

    fun dispose() {
        current.dispose()
        forecast.dispose()
    }
}
