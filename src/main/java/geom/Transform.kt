package geom

/**
 * A vector in the world: [x] across, [y] up, [z] into the depth.
 */
class Transform(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f, @JvmField var z: Float = 0f) {
    /** x, y and z, in order. */
    fun getData(): FloatArray = floatArrayOf(x, y, z)

    override fun toString(): String = "Transform($x, $y, $z)"
}
