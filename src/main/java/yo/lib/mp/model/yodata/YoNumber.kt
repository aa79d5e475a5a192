package yo.lib.mp.model.yodata

/**
 * A number of the weather; NaN when not given.
 */
class YoNumber {
    var value = Float.NaN

    val isProvided: Boolean
        get() = !value.isNaN()

    fun set(other: YoNumber) {
        value = other.value
    }

    /** Moves the value towards the next one by the rate, 0 to 1. */
    fun interpolate(next: YoNumber, rate: Float) {
        // A missing next value keeps this one, and a NaN value here stays NaN. For example, 10
        // towards 20 at rate 0.25 gives 12.5.
        if (next.isProvided) value += (next.value - value) * rate
    }

    override fun toString(): String = if (isProvided) value.toString() else "?"
}
