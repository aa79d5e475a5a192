package geom

/**
 * A point or vector on a plane.
 */
class Point2(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f) {
    override fun toString(): String = "Point2($x, $y)"
}
