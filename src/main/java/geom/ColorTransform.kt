package geom

/** A colour with its alpha, each 0 to 1, as a colour transform's multipliers. */
class ColorTransform(val r: Float, val g: Float, val b: Float, val a: Float) {
    fun components(): FloatArray = floatArrayOf(r, g, b, a)
}
