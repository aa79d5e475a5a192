package mathutil

import geom.Point2

/**
 * Eases from the value [from].y at [from].x to [to].y at [to].x, smoothly at both ends; before
 * and after them it holds their values.
 */
class Curve(private val from: Point2, private val to: Point2) {
    fun evaluate(t: Float): Float {
        val s = MathHelper.linearStep(t, from.x, to.x)
        // Smoothstep, 3s² − 2s³: s = 0.5 gives from.y + 0.5 · (to.y − from.y), halfway between the
        // two values.
        return from.y + (to.y - from.y) * s * s * (3 - 2 * s)
    }
}
