package easing

/**
 * Maps linear progress from 0 to 1 onto an eased value.
 */
fun interface Easing {
    fun getInterpolation(input: Float): Float
}
