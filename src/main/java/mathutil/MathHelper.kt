package mathutil

/**
 * Small functions of numbers: clamping, linear maps and steps.
 */
object MathHelper {
    /**
     * A NaN value is returned as it is, because both comparisons are false.
     */
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    /** The value [t] of the way from [a] to [b]. */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** Where [value] lies from [a] to [b], 0 at a and 1 at b, not clamped. */
    fun inverseLerp(value: Float, a: Float, b: Float): Float = (value - a) / (b - a)

    /** [inverseLerp] clamped to 0..1; with [a] above [b] it falls from 1 to 0. */
    fun linearStep(value: Float, a: Float, b: Float): Float = clamp(inverseLerp(value, a, b), 0f, 1f)

    /** Maps [value] from [a1]..[b1] to [a2]..[b2], clamped to the second range. */
    fun map(value: Float, a1: Float, b1: Float, a2: Float, b2: Float): Float = a2 + (b2 - a2) * linearStep(value, a1, b1)

    /** [a] moved toward [b] at [rate] a second over [dt] seconds, the same at any frame rate. */
    fun lerpDt(a: Float, b: Float, rate: Float, dt: Float): Float = b + (a - b) * kotlin.math.exp(-rate * dt)

    /** The same as [linearStep]: 0 at [a], 1 at [b]. */
    fun interpolate(value: Float, a: Float, b: Float): Float = linearStep(value, a, b)

    /** The smooth step from 0 at [a] to 1 at [b]. */
    fun smoothStep(a: Float, b: Float, value: Float): Float {
        // Unlike linearStep, this takes the value last: smoothStep(a, b, value).
        val t = linearStep(value, a, b)
        // t = 0.25 gives 0.15625. The slope is zero at both ends.
        return t * t * (3f - 2f * t)
    }

    /** A pulse over time [t] (seconds) at [frequency] radians a second, from 1 - [depth] to 1. */
    fun pulse(t: Float, frequency: Float, depth: Float): Float = 1f - depth * (0.5f + 0.5f * kotlin.math.sin(t * frequency))

    /** [value] moved toward [target] by at most [step]. */
    fun fromTo(value: Float, target: Float, step: Float): Float =
        if (value < target) minOf(value + step, target) else maxOf(value - step, target)
}
