package rs.lib.mp.time

import time.TimeUtil

/**
 * A moment (GMT ms) seen in a place's time zone (hours from GMT): its day and clock time are those
 * of the place.
 */
class Moment(val gmt: Long, private val timeZone: Float) {
    /** The local time of the moment; its UTC fields read as the place's clock (see [TimeUtil]). */
    fun getTimeMs(): Long = gmt + (timeZone * 3600000L).toLong()

    /**
     * This compares GMT times, so the time zone plays no part.
     */
    fun isPast(): Boolean = gmt < TimeUtil.nowGmt()

    /** Days from the place's today to the moment's day. */
    private fun daysFromToday(): Long = TimeUtil.daysBetween(getTimeMs(), TimeUtil.getLocalTime(timeZone))

    fun isToday(): Boolean = daysFromToday() == 0L

    fun isTomorrow(): Boolean = daysFromToday() == 1L

    fun isTodayOrTomorrow(): Boolean = daysFromToday() in 0L..1L

    fun isBeyondTomorrow(): Boolean = daysFromToday() > 1L

    /** The clock time, e.g. "09:30". */
    fun formatTime(): String {
        // floorMod keeps moments before 1970 within the day. For example, gmt 0 in zone 5.5 gives
        // 19800000 ms, which is 330 minutes, "05:30".
        val minutes = Math.floorMod(getTimeMs(), TimeUtil.DAY_MS) / 60000
        return String.format("%02d:%02d", minutes / 60, minutes % 60)
    }

    /** The date and the clock time, e.g. "March 5 09:30". */
    fun formatDateTime(): String = TimeUtil.formatDate(getTimeMs()) + " " + formatTime()
}

/** The moment a landscape is shown at, as [now] gives it. */
class MomentModel(private val now: () -> Moment) {
    val moment: Moment
        get() = now()
}
