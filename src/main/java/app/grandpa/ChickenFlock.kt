package app.grandpa

import rs.lib.mp.gl.actor.Actor2d
import scene.landscape.VillageLifePart

/** The village's chickens, which grandpa calls over to feed them. */
class ChickenFlock(private val life: VillageLifePart) {
    /** The chickens come to the waypoint [node], side by side. */
    fun goTo(node: Int) {
        val p = life.paths.getNode(node).position
        // Chickens are found by name prefix. The i-th stands 30 × (i + 1) to the right of the node
        // (30, 60, 90…), and all stand 10 below it in z.
        life.getContainer().children.filterIsInstance<Actor2d>().filter { it.name?.startsWith("chicken") == true }.forEachIndexed { i, chicken ->
            chicken.worldX = p.x + 30f * (i + 1)
            chicken.worldZ = p.y + 10f
        }
    }

    /** The chickens come to the waypoint [node] to be fed there. */
    fun feed(node: Int) = goTo(node)
}
