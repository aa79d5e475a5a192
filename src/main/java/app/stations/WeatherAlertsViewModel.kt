/*
 * Loads the cached current-weather record for a location id, publishes its alert report and area
 * name, and marks each unexpired alert as read. loadAlerts starts a WeatherCacheRecordLoadTask,
 * and its finish callback does the rest; results that arrive after onDispose are ignored.
 */
package app.stations

import rs.lib.mp.event.Signal
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import locale.ErrorFactory
import landscape.tasks.ErrorLog
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.alert.WeatherAlertReport
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecordLoadTask

internal class WeatherAlertsViewModel: ViewModel() {
    private var abstractId: String? = null
    private var disposed = false
    /**
     * A Signal only dispatches the report, so just the listeners attached before the load finishes
     * receive it.
     */
    private val alertReportState = Signal<WeatherAlertReport?>()
    private val title = ErrorFactory.localize("Weather Alerts")
    private val areaName = ObservableValue<String?>(null)

    fun getAreaName(): ObservableValue<String?> = areaName

    fun getAlertReport(): Signal<WeatherAlertReport?> = alertReportState

    fun loadAlerts(abstractId: String) {
        this.abstractId = abstractId
        val request = YoModel.locationManager.createWeatherRequest(abstractId, "current")
        val task = WeatherCacheRecordLoadTask(request)
        task.onFinishCallbackFun = { event ->
            onWeatherCacheLoaded(event as TaskEvent)
        }
        task.start()
    }

    fun getTitle(): String = title

    private fun onWeatherCacheLoaded(event: TaskEvent) {
        val task = event.taskTarget as WeatherCacheRecordLoadTask
        val record = task.record
        if (disposed) {
            return
        }
        // The area name is reset before the checks, so the failure paths leave it null.
        areaName.value = null
        if (record == null) {
            ErrorLog.instance.report(IllegalStateException("record is null"))
            return
        }
        // The record is assumed to be a CurrentWeatherRecord; any other type throws
        // ClassCastException.
        val alertReport = (record as CurrentWeatherRecord).alertReport
        // The report is dispatched even when it is null, so listeners learn of a missing report.
        alertReportState.dispatch(alertReport)
        if (alertReport == null) {
            ErrorLog.instance.report(IllegalStateException("alertReport is null"))
            return
        }
        areaName.value = alertReport.area.name

        // Mark alerts as read.
        val infoSet = WeatherManager.alertInfoSet
        for (alert in alertReport.alerts) {
            if (alert.isExpired()) continue
            // An unexpired alert without an entry throws, and alerts marked earlier in the loop
            // stay applied.
            val info = infoSet.infos[alert.id] ?: throw IllegalStateException("Required value was null.")
            info.isRead = true
            info.apply()
        }
        infoSet.apply()
        return
    }

    override fun onDispose() {
        disposed = true
    }
}
