package geom

import kotlin.math.sqrt

/**
 * A point or vector on a plane. The operations return new points, except [normalize] and
 * [setLength], which change this one.
 */
class Point2(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f) {
    fun add(p: Point2): Point2 = Point2(x + p.x, y + p.y)

    fun sub(p: Point2): Point2 = Point2(x - p.x, y - p.y)

    fun mul(f: Float): Point2 = Point2(x * f, y * f)

    fun div(f: Float): Point2 = Point2(x / f, y / f)

    /** x and y, in order. */
    val values: FloatArray
        get() = floatArrayOf(x, y)

    fun toArray(): FloatArray = values

    val coords: FloatArray
        get() = values

    var v0: Float
        get() = x
        set(value) {
            x = value
        }

    var v1: Float
        get() = y
        set(value) {
            y = value
        }

    fun length(): Float = sqrt(x * x + y * y)

    /** Scales the vector to [value]; a zero vector stays zero. */
    fun setLength(value: Float): Point2 {
        val l = length()
        if (l > 0f) {
            x *= value / l
            y *= value / l
        }
        return this
    }

    fun normalize(): Point2 = setLength(1f)

    override fun toString(): String = "Point2($x, $y)"
}
