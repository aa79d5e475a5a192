/*
 * Loads the cached current-weather record for a location, finds one alert in it by id and
 * publishes it through alert, reportSignal and areaNameProperty. The record arrives asynchronously
 * in a task callback, and once onDispose has run the result is dropped. A successful load also
 * marks that alert as read in WeatherManager.alertInfoSet.
 */
package app.stations

import landscape.tasks.ErrorLog
import locale.ErrorFactory
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.Signal
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlert
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask

class WeatherAlertDetails : ViewModel() {
    val reportSignal: Signal<WeatherAlertReport?> = Signal()
    var alert: WeatherAlert? = null
        private set
    private var alertId: String? = null
    private var locationId: String? = null
    private var disposed = false
    val title: String = ErrorFactory.localize("Weather Alerts")

    val areaNameProperty = ObservableValue<String?>(null)

    fun load(abstractId: String, alertId: String) {
        this.locationId = abstractId
        this.alertId = alertId
        val request = YoModel.locationManager.createWeatherRequest(abstractId, "current")
        val task = WeatherCacheRecordLoadTask(request)
        task.onFinishCallbackFun = { event: TaskEvent ->
            onAlertRecordLoaded(event, alertId)
        }
        task.start()
    }

    private fun onAlertRecordLoaded(event: TaskEvent, alertId: String) {
        val task = event.taskTarget as WeatherCacheRecordLoadTask
        val record = task.record
        // The view model may already be disposed when the task ends.
        if (disposed) {
            return
        }

        // Cleared first, so a failed load leaves no area name from an earlier load.
        areaNameProperty.set(null)
        if (record == null) {
            ErrorLog.report(IllegalStateException("record is null"))
            return
        }

        val alertReport = (record as CurrentWeatherRecord).alertReport
        alert = alertReport?.alerts?.find { it.id == alertId }
        // Dispatched before the null check, so listeners also receive a null report.
        reportSignal.dispatch(alertReport)
        if (alertReport == null) {
            ErrorLog.report(IllegalStateException("alertReport is null"))
            return
        }

        areaNameProperty.set(alertReport.area.name)
        val infoSet = WeatherManager.alertInfoSet
        // Throws IllegalStateException if alertInfoSet has no entry for this alertId.
        val info = infoSet.infos[alertId] ?: error("Required value was null.")
        info.isRead = true
        info.apply()
        infoSet.apply()
    }

    override fun onDispose() {
        disposed = true
    }
}
