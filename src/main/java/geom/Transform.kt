package geom

/**
 * A vector in the world: [x] across, [y] up, [z] into the depth.
 */
class Transform(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f, @JvmField var z: Float = 0f) {
    override fun toString(): String = "Transform($x, $y, $z)"
}
