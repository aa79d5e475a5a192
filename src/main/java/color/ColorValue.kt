package color

/** A colour with its alpha, each 0..1. */
class ColorValue(r: Float, g: Float, b: Float, a: Float) {
    /**
     * getValues hands out this very array, so a write to it changes the colour.
     */
    private val values = floatArrayOf(r, g, b, a)

    /** Red, green, blue and alpha. */
    fun getValues(): FloatArray = values
}
