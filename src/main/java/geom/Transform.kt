package geom

/**
 * A vector in the world: [x] across, [y] up, [z] into the depth. [values] holds the three in
 * order, and writing into it changes the vector.
 */
class Transform(x: Float = 0f, y: Float = 0f, z: Float = 0f) {
    /**
     * This is the backing store of x, y and z. values() hands it out, so writes to the array
     * change the vector.
     */
    private val v = floatArrayOf(x, y, z)

    var x: Float
        get() = v[0]
        set(value) { v[0] = value }
    var y: Float
        get() = v[1]
        set(value) { v[1] = value }
    var z: Float
        get() = v[2]
        set(value) { v[2] = value }

    /**
     * Returns the array itself, not a copy.
     */
    fun values(): FloatArray = v

    fun getValues(): FloatArray = v

    /** x, y and z, in order. */
    fun getData(): FloatArray = v

    /** [x] and [z], as the scenes name them. */
    var v0: Float
        get() = x
        set(value) {
            x = value
        }

    var v2: Float
        get() = z
        set(value) {
            z = value
        }

    override fun toString(): String = "Transform($x, $y, $z)"
}
