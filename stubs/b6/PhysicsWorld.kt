// Stand-in for the native physics world that actors of the landscape put shapes in (the kite and
// its ropes). It does the work simply, in the actors' space (y down): a rope is a chain of points,
// each held at its share of the rope's length, times its joint's length factor, from the next one;
// the points fall by their gravity and are blown by the wind by their wind factor. A convex body is
// one point, its centre, with a turn: its weight pulls it down, the wind drags it along and lifts
// it, and torques turn it. A ball joint holds a rope's point to a point of a body, and a rope whose
// first point is held keeps the body within its length. The world steps on the landscape's ticker
// and writes the positions back to the actors.
package b6

import geom.Point2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Ticker
import kotlin.math.abs
import kotlin.math.sqrt

class PhysicsWorld {
    /** A point of the world; a convex body also turns. */
    class Body(val id: Long, val owner: Any, var x: Float, var y: Float, val mass: Float) {
        internal var px = x
        internal var py = y
        internal var gravity = Point2(0f, 0f)
        internal var windFactor = 0f
        internal var drag = 0f
        internal var lift = 0f
        internal var angularDamping = 0f
        internal var pinned = false
        var angle = 0f
        internal var angularVelocity = 0f
        internal var torque = 0f
    }

    private class Joint(val id: Long, val a: Body, val b: Body, val length: Float) {
        var factor = 1f
    }

    private class Ball(val body: Body, val anchor: Point2, val point: Body)

    private class Rope(val points: List<Body>, val joints: List<Joint>)

    private var nextId = 1L
    private val bodies = LinkedHashMap<Long, Body>()
    private val joints = LinkedHashMap<Long, Joint>()
    private val balls = ArrayList<Ball>()
    private val ropes = ArrayList<Rope>()
    private val tickers = HashSet<Ticker>()
    private var windX = 0f
    private var windY = 0f

    /** Told after each step, with the owner of the bodies that moved. */
    var onStep: ((Any) -> Unit)? = null

    /** Steps the world on each tick of [ticker]. */
    fun attach(ticker: Ticker) {
        if (tickers.add(ticker)) ticker.onTick.add { step(it / 1000f) }
    }

    /** A convex body of [owner] at [x], [y]; its wind [drag] and [lift] act per unit of wind speed. */
    fun addConvex(owner: Any, x: Float, y: Float, mass: Float, drag: Float, lift: Float, angularDamping: Float, angle: Float): Body {
        val body = Body(nextId++, owner, x, y, mass)
        body.gravity = Point2(0f, GRAVITY)
        body.drag = drag
        body.lift = lift
        body.angularDamping = angularDamping
        body.angle = angle
        bodies[body.id] = body
        return body
    }

    /**
     * A rope of [owner] through [points], [length] long, weighing [mass]; returns its points, the
     * first one held in place when [pinStart], and the ids of its joints.
     */
    fun addRope(owner: Any, points: Array<Point2>, length: Float, mass: Float, gravity: Point2, windFactor: Float, pinStart: Boolean): Pair<List<Body>, List<Long>> {
        val list = points.map { p ->
            Body(nextId++, owner, p.x, p.y, mass / points.size).also {
                it.gravity = gravity.mul(GRAVITY / 10f)
                it.windFactor = windFactor
                bodies[it.id] = it
            }
        }
        list.firstOrNull()?.pinned = pinStart
        val segment = if (list.size > 1) length / (list.size - 1) else 0f
        val ropeJoints = (1 until list.size).map { i -> Joint(nextId++, list[i - 1], list[i], segment).also { joints[it.id] = it } }
        ropes.add(Rope(list, ropeJoints))
        return Pair(list, ropeJoints.map { it.id })
    }

    /** Holds the point [point] to [anchor], a point of [body] turning with it. */
    fun addBall(body: Body, anchor: Point2, point: Body) {
        balls.add(Ball(body, anchor, point))
    }

    /** Drops the bodies of [owner] with their joints. */
    fun remove(owner: Any) {
        val gone = bodies.values.filter { it.owner === owner }.toSet()
        gone.forEach { bodies.remove(it.id) }
        joints.values.removeAll { it.a in gone || it.b in gone }
        balls.removeAll { it.body in gone || it.point in gone }
        ropes.removeAll { r -> r.points.any { it in gone } }
    }

    /** Drops the bodies of the display objects that were disposed. */
    fun removeDisposed() {
        bodies.values.map { it.owner }.distinct().filter { (it as? DisplayObject)?.isDisposed == true }.forEach { remove(it) }
    }

    fun getBody(id: Long): Body? = bodies[id]

    fun bodiesOf(owner: Any): List<Body> = bodies.values.filter { it.owner === owner }

    fun setJointLengthFactor(id: Long, factor: Float) {
        joints[id]?.factor = factor
    }

    /** The wind blows toward [direction] (its sign) at [speed], and up or down at [vertical]. */
    fun setWind(direction: Float, speed: Float, vertical: Float) {
        windX = Math.signum(direction) * abs(speed)
        windY = vertical
    }

    fun setBodyPosition(id: Long, x: Float, y: Float) {
        val b = bodies[id] ?: return
        b.x = x
        b.y = y
        b.px = x
        b.py = y
    }

    fun applyTorque(body: Body, torque: Float) {
        body.torque += torque
    }

    /** The world point of [anchor] of [body]. */
    fun anchorOf(body: Body, anchor: Point2): Point2 = Point2(body.x, body.y).add(anchor.rotate(body.angle))

    /** Moves the world on by [dt] seconds. */
    fun step(dt: Float) {
        if (dt <= 0f || bodies.isEmpty()) return
        val t = minOf(dt, 0.05f)
        for (b in bodies.values) {
            if (b.pinned) continue
            var ax = b.gravity.x + windX * b.windFactor
            var ay = b.gravity.y + windY * b.windFactor
            if (b.drag != 0f || b.lift != 0f) {
                ax += windX * b.drag / b.mass
                ay += -abs(windX) * b.lift / b.mass
                b.angularVelocity += b.torque / b.mass * t
                b.angularVelocity *= maxOf(0f, 1f - b.angularDamping * t)
                b.angle += b.angularVelocity * t
            }
            b.torque = 0f
            val vx = (b.x - b.px) * DAMPING
            val vy = (b.y - b.py) * DAMPING
            b.px = b.x
            b.py = b.y
            b.x += vx + ax * t * t
            b.y += vy + ay * t * t
        }
        repeat(ITERATIONS) {
            for (j in joints.values) pull(j.a, j.b, j.length * j.factor)
            for (ball in balls) {
                val a = anchorOf(ball.body, ball.anchor)
                share(ball.point, ball.body, a.x - ball.point.x, a.y - ball.point.y)
            }
        }
        // A rope held at its start keeps the body at its end within its length.
        for (rope in ropes) {
            val start = rope.points.firstOrNull()?.takeIf { it.pinned } ?: continue
            val ball = balls.firstOrNull { it.point === rope.points.last() } ?: continue
            val max = rope.joints.sumOf { (it.length * it.factor).toDouble() }.toFloat()
            val a = anchorOf(ball.body, ball.anchor)
            val d = a.sub(Point2(start.x, start.y))
            val l = d.length()
            if (l > max && l > 0f) {
                ball.body.x -= d.x * (l - max) / l
                ball.body.y -= d.y * (l - max) / l
                ball.point.x = start.x + d.x * max / l
                ball.point.y = start.y + d.y * max / l
            }
        }
        bodies.values.map { it.owner }.distinct().forEach { onStep?.invoke(it) }
    }

    private fun pull(a: Body, b: Body, rest: Float) {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val l = sqrt(dx * dx + dy * dy)
        if (l == 0f) return
        val diff = (l - rest) / l
        share(a, b, dx * diff, dy * diff)
    }

    /** Closes the gap ([dx], [dy]) from [a] to [b], each by the other's share of the weight. */
    private fun share(a: Body, b: Body, dx: Float, dy: Float) {
        val wa = if (a.pinned) 0f else 1f / a.mass
        val wb = if (b.pinned) 0f else 1f / b.mass
        val w = wa + wb
        if (w == 0f) return
        a.x += dx * wa / w
        a.y += dy * wa / w
        b.x -= dx * wb / w
        b.y -= dy * wb / w
    }

    private companion object {
        const val GRAVITY = 100f
        const val DAMPING = 0.98f
        const val ITERATIONS = 10
    }
}
