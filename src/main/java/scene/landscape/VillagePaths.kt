package scene.landscape

import geom.Point2
import kotlin.math.abs

/** A waypoint of the village: its [position] on the ground, x across and y for the depth. */
class Waypoint(val index: Int, val position: Point2) {
    /**
     * Reads the same [position] as every other accessor of the node.
     */
    val point: Point2
        get() = position

    fun getLocation(): Point2 = position
    /**
     * The property [position] already compiles to a getPosition() getter on the JVM, so this
     * function needs another JVM name to compile.
     */
    @JvmName("positionOf")
    fun getPosition(): Point2 = position
}

/** A line on the ground through [points]. */
class Path(val points: List<Point2>) {
    /** The point of the line nearest to [p]. */
    fun projectPoint(p: Point2): Point2 {
        // A single point is returned as it is, since the loop never runs; an empty list throws at
        // first().
        var best = points.first()
        var bestD = Float.MAX_VALUE
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            val ab = b.sub(a)
            val l2 = ab.x * ab.x + ab.y * ab.y
            // t is where p falls along a..b, clamped so q stays on the segment, and a zero-length
            // segment counts as its start. For a=(0,0), b=(10,0) and p=(4,3): l2=100, t=0.4,
            // q=(4,0).
            val t = if (l2 == 0f) 0f else (((p.x - a.x) * ab.x + (p.y - a.y) * ab.y) / l2).coerceIn(0f, 1f)
            val q = a.add(ab.mul(t))
            val d = q.sub(p).length()
            // Strictly less, so of equally near points the earlier segment's is kept.
            if (d < bestD) {
                bestD = d
                best = q
            }
        }
        return best
    }
}

/**
 * The waypoints the walkers of the village go between, and the ground they walk on: a band of
 * depth from [nearZ] to [farZ] across [minX]..[maxX].
 */
class VillagePaths(points: List<Point2>, val minX: Float, val maxX: Float, val nearZ: Float, val farZ: Float) {
    /**
     * A waypoint's index is its place in [points]; routes and commands refer to nodes by it.
     */
    private val nodes = points.mapIndexed { i, p -> Waypoint(i, p) }

    val size: Int
        get() = nodes.size

    fun getNode(index: Int): Waypoint = nodes[index]

    fun node(index: Int): Waypoint = getNode(index)

    /** The node [index], as the scenes that place grandpa by landmarks name it. */
    fun getLandmark(index: Int): Waypoint = getNode(index)

    fun bone(index: Int): Waypoint = getNode(index)

    fun getSpot(index: Int): Waypoint = getNode(index)

    fun getBone(index: Int): Waypoint = getNode(index)

    fun byId(index: Int): Waypoint = getNode(index)

    fun getPoint(index: Int): Waypoint = getNode(index)

    fun getHotspot(index: Int): Waypoint = getNode(index)

    /** The position of the waypoint nearest to [p]. */
    fun nearestPoint(p: Point2): Point2 = getNode(findNearest(p, nodes.indices.toSet())).position

    /**
     * The check to make before [getNode], which throws outside 0 until [size].
     */
    fun hasNode(index: Int): Boolean = index in nodes.indices

    /** The node of [candidates] nearest to [p]; -1 without candidates. */
    fun findNearest(p: Point2, candidates: Set<Int>): Int =
        candidates.minByOrNull { nodes[it].position.sub(p).length() } ?: -1

    /** [p] moved onto the ground, at its depth if it is on the ground. */
    fun projectToGround(p: Point2): Point2 = Point2(p.x, p.y.coerceIn(nearZ, farZ))

    /** The path of [road] over the ground: the road itself. */
    fun findPath(road: Path): Path = road

    /** The waypoints walked from [from] to [to], both included: straight, as the waypoints have no links. */
    fun findPath(from: Int, to: Int): List<Int> = if (from == to) listOf(from) else listOf(from, to)

    /** The far edge of the ground at [p]'s x. */
    fun project(p: Point2): Point2 = Point2(p.x, farZ)

    /**
     * Both edges count as across.
     */
    fun isAcross(x: Float): Boolean = x in minX..maxX

    /** The nodes of [route] from the one nearest to [from] to [to], without the first; [to] itself when it is not on the route. */
    fun routeTo(route: List<Int>, from: Point2, to: Int): List<Int> {
        val end = route.indexOf(to)
        // A target that is not on the route is walked to straight.
        if (end < 0 || route.isEmpty()) return listOf(to)
        // Of equally near nodes the first on the route is taken.
        val start = route.indices.minByOrNull { nodes[route[it]].position.sub(from).length() } ?: end
        // The steps run backward along the route when the walker is past [to]. Route [4,7,2,9]
        // with to=7 (end 1) and node 9 nearest (start 3) gives [7,2,9] reversed, [9,2,7]. The
        // first node is also dropped when the walker stands between it and the next one across.
        // For x 0 and 10 with the walker at 4, 6 < 10 and 6*10 > 0, so it goes on to the second
        // node and does not walk back.
        val steps = if (start <= end) route.subList(start, end + 1) else route.subList(end, start + 1).reversed()
        // The nearest node is left out when the walker stands on it.
        return if (steps.size > 1 && nodes[steps[0]].position.sub(from).length() < 1f) steps.drop(1)
        else if (steps.size > 1 && abs(nodes[steps[1]].position.x - from.x) < abs(nodes[steps[0]].position.x - nodes[steps[1]].position.x) &&
            (nodes[steps[1]].position.x - from.x) * (nodes[steps[1]].position.x - nodes[steps[0]].position.x) > 0) steps.drop(1)
        else steps
    }
}

/** The node's place, in the accessor form the scenes read it in. */
fun Waypoint.getPosition(): Point2 = position

/** The node's place in the world. */
fun Waypoint.world(): Point2 = position

fun Waypoint.position(): Point2 = position

fun Waypoint.point(): Point2 = point
