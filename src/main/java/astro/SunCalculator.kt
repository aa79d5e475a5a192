package astro

import f6.EarthPosition
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Where the sun is in the sky of a place at the time set ([setTime], GMT ms), by the low-precision
 * formulas of the Astronomical Almanac (within about a degree).
 */
class SunCalculator {
    private var time = 0L

    fun setTime(time: Long) {
        this.time = time
    }

    fun getSunPosition(position: EarthPosition): SunPosition {
        // Days since J2000.0 (2000-01-01 12:00 GMT)
        val d = time / 86400000.0 - 10957.5
        // In degrees; the mean anomaly and mean longitude each grow by about 0.9856 degrees a day.
        // For example, time 0 gives d = -10957.5.
        val meanAnomaly = Math.toRadians(357.529 + 0.98560028 * d)
        val meanLongitude = 280.459 + 0.98564736 * d
        val longitude = Math.toRadians(meanLongitude + 1.915 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly))
        val obliquity = Math.toRadians(23.439 - 0.00000036 * d)
        // atan2 keeps the right ascension in the same quadrant as the longitude.
        val rightAscension = atan2(cos(obliquity) * sin(longitude), cos(longitude))
        val declination = asin(sin(obliquity) * sin(longitude))
        // Greenwich mean sidereal time plus the place's longitude, in degrees.
        val siderealDegrees = 280.46061837 + 360.98564736629 * d + position.longitude()
        // Not reduced to 0..360, because only its cosine is used.
        val hourAngle = Math.toRadians(siderealDegrees) - rightAscension
        val latitude = Math.toRadians(position.latitude().toDouble())
        // Geometric elevation; refraction is not added.
        val elevation = asin(sin(latitude) * sin(declination) + cos(latitude) * cos(declination) * cos(hourAngle))
        return SunPosition(Math.toDegrees(elevation))
    }
}

/** The sun's height above the horizon in degrees; below 0 it is night. */
class SunPosition(val elevation: Double)
