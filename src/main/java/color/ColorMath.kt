package color

import mathutil.MathHelper

/** Numbers of lights and colours over time. */
object ColorMath {
    /** A flame's flicker over time [t] (seconds) at [frequency] radians a second, from 1 - [depth] to 1. */
    fun flicker(t: Float, frequency: Float, depth: Float): Float = MathHelper.pulse(t, frequency, depth)

    /** How lit the landscape is by its [light], 0 (dark) to 1 (day). */
    fun lightLevel(light: Float): Float = MathHelper.clamp(light, 0f, 1f)
}
