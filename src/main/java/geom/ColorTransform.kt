package geom

/** A colour with its alpha, each 0 to 1, as a colour transform's multipliers. */
class ColorTransform(val r: Float, val g: Float, val b: Float, val a: Float) {
    /** The colour [rgb] (x red, y green, z blue) with the alpha [a]. */
    constructor(rgb: Transform, a: Float) : this(rgb.x, rgb.y, rgb.z, a)

    /**
     * Each call makes a new array, so writing into it leaves the colour unchanged.
     */
    fun components(): FloatArray = floatArrayOf(r, g, b, a)

    /** Red, green, blue and alpha, as [components]. */
    val values: FloatArray
        get() = components()
}

/** A colour with its alpha, under the name some scenes give it. */
typealias Vector4 = ColorTransform
