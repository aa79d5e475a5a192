package interpolation

/** A point of an [Interpolator]: the value [y] at [x]. */
class Node(val x: Float, val y: Float)

/**
 * A function through its nodes, in the order of their x: straight between two nodes, and the value
 * of the first or last node outside them.
 */
class Interpolator(vararg nodes: Node) {
    /**
     * Nodes are sorted by x, so they may be given in any order.
     */
    private val nodes = nodes.sortedBy { it.x }

    fun get(x: Float): Float {
        val first = nodes.first()
        if (x <= first.x) return first.y
        for (i in 1 until nodes.size) {
            val a = nodes[i - 1]
            val b = nodes[i]
            // Example: nodes (0, 0) and (10, 100) give 25 at x 2.5. Equal x never divides by zero
            // here, because x is already above a.x.
            if (x <= b.x) return a.y + (b.y - a.y) * (x - a.x) / (b.x - a.x)
        }
        return nodes.last().y
    }
}
