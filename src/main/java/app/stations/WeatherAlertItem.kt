/*
 * Wraps one WeatherAlert for display, turning its onset and end times into Moments in the alert
 * location's time zone and deriving its status, color and a one-line time range. Each Moment is
 * built lazily and only once, while isExpired, isLive and timeText are recomputed on every read.
 */
package app.stations

import time.TimeUtil
import locale.ErrorFactory
import rs.lib.mp.time.Moment
import rs.lib.mp.ui.ViewModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.weather.alert.WeatherAlert

class WeatherAlertItem(val alert: WeatherAlert) : ViewModel() {
    private val location: LocationInfo = LocationInfoCache.get(alert.locationId)
    val onsetMoment: Moment? by lazy { createOnsetMoment() }
    val endsMoment: Moment? by lazy { createEndsMoment() }

    private fun createOnsetMoment(): Moment? {
        val onset = alert.onset
        // An undefined time gives null, which the formatters show as "?".
        return if (TimeUtil.isUndefined(onset)) null else Moment(onset, location.timeZone)
    }

    private fun createEndsMoment(): Moment? {
        val ends = alert.ends
        return if (TimeUtil.isUndefined(ends)) null else Moment(ends, location.timeZone)
    }

    /**
     * A summary alone does not count as details.
     */
    fun hasDetails(): Boolean {
        return alert.description != null || alert.instruction != null
    }

    val descriptionText: String?
        get() = if (alert.description != null) alert.description else alert.summary

    /**
     * Maps severity to fixed colors; any other or missing severity gets the last value.
     */
    val severityColor: Int
        get() = if (alert.severity == "extreme") 0xAF1900
        else if (alert.severity == "severe") 0xC67711
        else if (alert.severity == "moderate") 0x117EB1
        else 0x69B3C5

    val fallbackColor: Int
        get() = 0x6A9343

    /**
     * Checks run in a fixed order: expired wins, then live shows the end only. Alerts starting
     * beyond tomorrow get a date range: a range within one month uses formatMonthDays, a range
     * across months uses two dates, and a range within one day uses the onset date-time and the
     * end time. Anything else falls through to onset and end.
     */
    val timeText: String
        get() {
            val onset = onsetMoment
            val ends = endsMoment

            if (isExpired) {
                return ErrorFactory.localize("Weather expired")
            }

            if (isLive) {
                return ErrorFactory.localize("LIVE") + " — " + formatEnd()
            }

            if (onset != null && ends != null && onset.isBeyondTomorrow()) {
                val start = onset.getTimeMs()
                val end = ends.getTimeMs()
                if (TimeUtil.getDayIndex(start) != TimeUtil.getDayIndex(end)) {
                    return if (TimeUtil.getMonth(start) == TimeUtil.getMonth(end)) {
                        TimeUtil.formatMonthDays(TimeUtil.getMonth(start), TimeUtil.formatDay(start) + " — " + TimeUtil.formatDay(end))
                    } else {
                        TimeUtil.formatDate(start) + " — " + TimeUtil.formatDate(end)
                    }
                } else {
                    return onset.formatDateTime() + " — " + ends.formatTime()
                }
            }

            return formatOnset() + " — " + formatEnd()
        }

    /**
     * An alert without a defined end never expires.
     */
    val isExpired: Boolean
        get() {
            val moment = endsMoment
            return moment != null && moment.isPast()
        }

    /**
     * Live means started and not yet expired; an undefined onset is never live.
     */
    val isLive: Boolean
        get() {
            val onset = onsetMoment
            return onset != null && onset.isPast() && !isExpired
        }

    /**
     * An end today shows only the time. An end tomorrow shows only the time when the onset is also
     * tomorrow, and otherwise a date-time.
     */
    private fun formatEnd(): String {
        val moment = endsMoment ?: return "?"
        return when {
            moment.isToday() -> moment.formatTime()
            moment.isTomorrow() -> if (onsetMoment?.isTomorrow() == true) moment.formatTime() else moment.formatDateTime()
            else -> moment.formatDateTime()
        }
    }

    /**
     * Only the time is shown when the onset is today and the end is today or tomorrow; every other
     * case shows a full date-time.
     */
    private fun formatOnset(): String {
        val moment = onsetMoment ?: return "?"
        return when {
            moment.isToday() && endsMoment?.isTodayOrTomorrow() == true -> moment.formatTime()
            else -> moment.formatDateTime()
        }
    }

    override fun onDispose() {
    }
}
