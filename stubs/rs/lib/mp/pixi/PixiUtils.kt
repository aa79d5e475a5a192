// Stand-in for the GL renderer's display-list helpers.
package rs.lib.mp.pixi

import kotlin.math.abs

object PixiUtils {
    /** The height that the object takes on its parent. */
    fun getBoundsHeight(o: DisplayObject): Float = o.height * abs(o.scaleY)
}
