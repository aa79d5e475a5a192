package easing

/**
 * Maps linear progress from 0 to 1 onto an eased value.
 */
fun interface Easing {
    /**
     * Input 0 is the start of the motion and 1 its end.
     */
    fun getInterpolation(input: Float): Float

    /**
     * Example: depth 0.2 gives 1 at time 0 and 1 - 0.2 = 0.8 at half the period.
     */
    companion object {
        /** A slow glow: 1 at the start of each [period] seconds, down to 1 - [depth] half way. */
        fun smoothStep(time: Float, period: Float, depth: Float): Float =
            1f - depth * (0.5f - 0.5f * kotlin.math.cos(2f * Math.PI.toFloat() * time / period))
    }
}
