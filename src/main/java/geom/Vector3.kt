package geom

/** Three numbers, as a colour (red, green, blue) or a point; [values] holds them in order. */
class Vector3(x: Float = 0f, y: Float = 0f, z: Float = 0f) {
    /**
     * The array always has three entries, and writing into it changes the vector.
     */
    val values = floatArrayOf(x, y, z)

    override fun toString(): String = "Vector3(${values.joinToString()})"
}
