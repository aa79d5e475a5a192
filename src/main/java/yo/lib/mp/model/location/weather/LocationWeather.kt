package yo.lib.mp.model.location.weather

import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherManager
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

    /**
     * Keeps the report, and the app's alert infos learn its alerts. A report like the one kept is
     * not handed on again: the infos would tell of a change, and the weather would be read anew.
     */
    fun mainAlertReportReady(report: WeatherAlertReport?) {
        // Reports are compared by their JSON. Null after null is not new, but null after a report
        // is, and the infos are then updated with null.
        val isNew = report?.json != alertReport?.json
        alertReport = report
        if (isNew) WeatherManager.alertInfoSet.updateWithReport(report)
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
