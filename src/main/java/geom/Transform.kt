package geom

/**
 * A vector in the world: [x] across, [y] up, [z] into the depth.
 */
class Transform(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f, @JvmField var z: Float = 0f) {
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
