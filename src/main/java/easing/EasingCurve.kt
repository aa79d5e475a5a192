package easing

/**
 * An easing given by a function of the progress.
 */
class EasingCurve(private val function: (Float) -> Float) : Easing {
    /**
     * Passes the input through the function as it is, with no clamping.
     */
    override fun getInterpolation(input: Float): Float = function(input)
}
