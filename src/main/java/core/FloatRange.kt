package core

/**
 * A range of floats from [min] to [max].
 */
data class FloatRange(val min: Float, val max: Float)
