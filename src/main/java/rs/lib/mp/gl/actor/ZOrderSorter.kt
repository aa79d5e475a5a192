/*
 * Sorts a container's children toward descending pseudoZ in the manner of a selection sort: for
 * each position it finds the child with the highest z from there on and adds it again at that
 * position's index.
 */
package rs.lib.mp.gl.actor

import core.Logger
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

object ZOrderSorter {

    @JvmStatic
    fun sortByZ(container: Container) {
        val size = container.children.size
        for (i in 0 until size) {
            val child = container.getChildAt(i)
            var z = child.pseudoZ
            if (z.isNaN()) continue

            var swapChild: DisplayObject? = null

            for (k in i until size) {
                val kChild = container.getChildAt(k)
                val childZ = kChild.pseudoZ
                // Comparisons with NaN are false, so a NaN child is never picked; with z values 1,
                // 4, 2 and i = 0, the child with z 4 is picked.
                if (childZ > z) {
                    z = childZ
                    swapChild = kChild
                }
            }
            if (swapChild != null) {
                if (swapChild == child) {
                    Logger.warning("unexpected")
                }
                container.addChildAt(swapChild, container.children.indexOf(child))
            }
        }
    }
}
