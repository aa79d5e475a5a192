/*
 * Keeps a container's children in descending pseudoZ order: addChildSorted inserts a child at its
 * place, and checkChildrenOrder throws when a child has a higher z than the one before it. A new
 * child must have a real z, but children already in the container whose pseudoZ is NaN are skipped
 * by both methods.
 */
package rs.lib.mp.gl.actor

import core.Logger
import landscape.tasks.ErrorLog
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

object ZOrderHelper {

    fun addChildSorted(container: Container, child: DisplayObject) {
        val z = child.pseudoZ

        if (z.isNaN()) throw IllegalStateException("z is NaN for a child.name=" + child.name)

        // linear search for the first child that is not above the new one
        for (c in container.children) {
            val otherZ = c.pseudoZ
            if (otherZ.isNaN()) continue

            // Inserting before the first sibling whose z is not above the new one keeps the order
            // descending: with sibling z values 5 and 3, a new child of z 3 goes to index 1, ahead
            // of the old 3.
            if (otherZ <= z) {
                val index = container.children.indexOf(c)
                container.addChildAt(child, index)
                return
            }
        }
        container.addChild(child)
    }

    fun checkChildrenOrder(container: Container) {
        var prevChild: DisplayObject? = null
        for (child in container.children) {
            if (prevChild != null) {
                val z = child.pseudoZ
                val prevZ = prevChild.pseudoZ

                if (!z.isNaN() && !prevZ.isNaN() && z > prevZ) {
                    Logger.warning("child.name=" + child.name + ", z=" + z)
                    Logger.warning("prevChild.name=" + prevChild.name + ", z=" + prevZ)
                    ErrorLog.putString("child.name", child.name)
                    ErrorLog.putString("prevChild.name", prevChild.name)
                    error("Incorrect order, child.z > prevChild.z")
                }
            }
            prevChild = child
        }
    }
}
