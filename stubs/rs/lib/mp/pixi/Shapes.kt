// Stand-in for the GL renderer's geometry and shape objects: they keep what the code sets on them
// and draw nothing.
package rs.lib.mp.pixi

/** A rectangle at [x], [y] (its top left corner) of [width] by [height]. */
data class Rectangle(var x: Float = 0f, var y: Float = 0f, var width: Float = 0f, var height: Float = 0f) {
    val top: Float
        get() = y

    fun contains(px: Float, py: Float): Boolean = px >= x && px <= x + width && py >= y && py <= y + height
}

/** A filled box of a colour, with the objects drawn on it. */
class Box : Container() {
    var color = 0
}

/** A line drawing of a colour. */
class Shape : DisplayObject() {
    var color = 0
    var lineWidth = 1f
}

/** A touch on the screen; [isDown] when the finger went down. */
class TouchEvent(type: String, val isDown: Boolean, val x: Float = 0f, val y: Float = 0f) : InputEvent(type)
