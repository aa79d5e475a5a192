package mathutil

/**
 * Small functions of numbers: clamping, linear maps and steps.
 */
object MathHelper {
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    /** Where [value] lies from [a] to [b], 0 at a and 1 at b, not clamped. */
    fun inverseLerp(value: Float, a: Float, b: Float): Float = (value - a) / (b - a)

    /** [inverseLerp] clamped to 0..1; with [a] above [b] it falls from 1 to 0. */
    fun linearStep(value: Float, a: Float, b: Float): Float = clamp(inverseLerp(value, a, b), 0f, 1f)

    /** Maps [value] from [a1]..[b1] to [a2]..[b2], clamped to the second range. */
    fun map(value: Float, a1: Float, b1: Float, a2: Float, b2: Float): Float = a2 + (b2 - a2) * linearStep(value, a1, b1)

    /** Where [value] is from [a] to [b], 0..1. */
    fun interpolate(a: Float, b: Float, value: Float): Float = linearStep(value, a, b)

    /** [value] moved toward [target] by at most [step]. */
    fun fromTo(value: Float, target: Float, step: Float): Float =
        if (value < target) minOf(value + step, target) else maxOf(value - step, target)
}
