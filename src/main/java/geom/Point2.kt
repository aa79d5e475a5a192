package geom

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A point or vector on a plane. The operations return new points, except [normalize] and
 * [setLength], which change this one.
 */
class Point2(@JvmField var x: Float = 0f, @JvmField var y: Float = 0f) {
    /**
     * Returns a new point and leaves both operands unchanged.
     */
    fun add(p: Point2): Point2 = Point2(x + p.x, y + p.y)

    fun sub(p: Point2): Point2 = Point2(x - p.x, y - p.y)

    fun mul(f: Float): Point2 = Point2(x * f, y * f)

    /**
     * Dividing by zero gives infinities or NaN for Float, not an exception.
     */
    fun div(f: Float): Point2 = Point2(x / f, y / f)

    /** x and y, in order. */
    val values: FloatArray
        get() = floatArrayOf(x, y)

    operator fun plus(p: Point2): Point2 = add(p)

    operator fun minus(p: Point2): Point2 = sub(p)

    operator fun times(f: Float): Point2 = mul(f)

    /**
     * These are aliases under the names the scenes use.
     */
    fun subtract(p: Point2): Point2 = sub(p)

    fun multiply(f: Float): Point2 = mul(f)

    /** [p] moved by this point. */
    fun transform(p: Point2): Point2 = add(p)

    fun copy(): Point2 = Point2(x, y)

    /** x and y, in order, as [values]. */
    fun getCoords(): FloatArray = values

    fun toArray(): FloatArray = values

    fun coords(): FloatArray = values

    fun getData(): FloatArray = values

    /** The point moved by [d] in y (the depth, for a place on the ground). */
    fun offset(d: Float): Point2 = Point2(x, y + d)

    /** The vector turned by [degrees], counterclockwise. */
    fun rotate(degrees: Float): Point2 {
        val a = Math.toRadians(degrees.toDouble())
        val c = kotlin.math.cos(a).toFloat()
        val s = kotlin.math.sin(a).toFloat()
        // Example: (1, 0) turned by 90 gives (0, 1), up to float rounding.
        return Point2(x * c - y * s, x * s + y * c)
    }

    /**
     * JvmName keeps this getter from clashing on the JVM with the getCoords() function.
     */
    @get:JvmName("coordsArray")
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

    /**
     * JvmName keeps this from clashing with getValues, the getter of the values property.
     */
    @JvmName("valuesOf")
    fun getValues(): FloatArray = values

    /**
     * Example: (3, 4) has length 5.
     */
    fun length(): Float = sqrt(x * x + y * y)

    /** Scales the vector to [value]; a zero vector stays zero. */
    fun setLength(value: Float): Point2 {
        val l = length()
        // A zero length is skipped, because dividing by it would give NaN.
        if (l > 0f) {
            x *= value / l
            y *= value / l
        }
        return this
    }

    /**
     * Changes this point in place and returns it, unlike add or mul.
     */
    fun normalize(): Point2 = setLength(1f)

    override fun toString(): String = "Point2($x, $y)"
}
