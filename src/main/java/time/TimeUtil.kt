package time

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Month
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale
import java.util.TimeZone

/**
 * Times are ms since 1970. A GMT time is a moment; a local time is the same count shifted by a time
 * zone, so its UTC calendar fields read as the local wall clock. 0 (or less) is the undefined time.
 * Time zones are offsets in hours.
 */
object TimeUtil {
    const val DAY_MS = 86400000L

    @JvmStatic
    fun nowGmt(): Long = System.currentTimeMillis()

    @JvmStatic
    fun nowLocal(): Long = nowGmt() + hoursToMs(getLocalTimeZone())

    @JvmStatic
    fun isUndefined(time: Long): Boolean = time <= 0L

    /** ISO 8601 in UTC, e.g. "2024-03-01T10:00:00Z"; "" for the undefined time. */
    @JvmStatic
    fun formatTime(time: Long): String = if (isUndefined(time)) "" else Instant.ofEpochMilli(time).toString()

    /** Reads what [formatTime] writes; a time without a zone is taken as UTC. Null, "" and bad text give 0. */
    @JvmStatic
    fun parseTime(text: String?): Long {
        if (text.isNullOrEmpty()) return 0L
        // A zoned text is tried first, then a text without a zone as UTC.
        return runCatching { Instant.parse(text).toEpochMilli() }
            .recoverCatching { LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli() }
            .getOrDefault(0L)
    }

    /** A date "yyyy-MM-dd" as the local time of its start; 0 when it can't be read. */
    @JvmStatic
    fun parseLocalDate(text: String?): Long {
        if (text.isNullOrEmpty()) return 0L
        // Midnight in the UTC reading, which is local midnight under the local-time rule;
        // 2024-03-01 gives 19783 * 86400000. Dates before 1970 give a negative, undefined time.
        return runCatching { LocalDate.parse(text).toEpochDay() * DAY_MS }.getOrDefault(0L)
    }

    /** Whole calendar days from the day of [b] to the day of [a]. */
    @JvmStatic
    fun daysBetween(a: Long, b: Long): Long = (getDayStart(a) - getDayStart(b)) / DAY_MS

    @JvmStatic
    fun getDayStart(time: Long): Long = Math.floorDiv(time, DAY_MS) * DAY_MS

    /** Days since 1970-01-01 of the time's day. */
    @JvmStatic
    fun getDayIndex(time: Long): Long = Math.floorDiv(time, DAY_MS)

    @JvmStatic
    fun getLocalTime(timeZone: Float): Long = nowGmt() + hoursToMs(timeZone)

    @JvmStatic
    fun localToGmt(localTime: Long, timeZone: Float): Long = localTime - hoursToMs(timeZone)

    @JvmStatic
    fun gmtToLocal(gmtTime: Long, timeZone: Float): Long = gmtTime + hoursToMs(timeZone)

    /** Whole hours since 1970. */
    @JvmStatic
    fun toHours(time: Long): Long = Math.floorDiv(time, 3600000L)

    /** The hour of the day, 0 to 23. */
    @JvmStatic
    fun hourOfDay(time: Long): Int = utc(time).hour

    /** The device's time zone now, in hours. */
    @JvmStatic
    fun getLocalTimeZone(): Float = TimeZone.getDefault().getOffset(nowGmt()) / 3600000f

    @JvmStatic
    fun getYear(time: Long): Int = utc(time).year

    /** The month, 1 to 12. */
    @JvmStatic
    fun getMonth(time: Long): Int = utc(time).monthValue

    /** The day of the month, e.g. "5". */
    @JvmStatic
    fun formatDay(time: Long): String = utc(time).dayOfMonth.toString()

    /** The month's name and the day, e.g. "March 5". */
    @JvmStatic
    fun formatDate(time: Long): String = formatMonthDays(getMonth(time), formatDay(time))

    /** The month's name (1 to 12) before days given as text, e.g. "March 3 — 5". */
    @JvmStatic
    fun formatMonthDays(month: Int, days: String): String =
        Month.of(month).getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + days

    /**
     * Milliseconds are dropped; floorDiv keeps negative times in the right second.
     */
    private fun utc(time: Long) = LocalDateTime.ofEpochSecond(Math.floorDiv(time, 1000L), 0, ZoneOffset.UTC)

    /**
     * Computed in Float and truncated toward zero; 5.5 hours gives 19800000 ms.
     */
    private fun hoursToMs(hours: Float): Long = (hours * 3600000L).toLong()
}
