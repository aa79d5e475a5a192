// Stand-in for the GL renderer's geometry and shape objects: they keep what the code sets on them
// and draw nothing.
package rs.lib.mp.pixi

import geom.Point2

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

/** A convex polygon filled with a colour or a texture mapped by its [uvs]. */
class Convex : DisplayObject() {
    var color = 0
        private set
    private var vertices: Array<Point2> = emptyArray()
    var uvs: Array<Point2> = emptyArray()
        private set
    var texture: Texture? = null
        private set

    @JvmName("setColorOf")
    fun setColor(value: Int) {
        color = value
    }

    fun setVertices(value: Array<Point2>) {
        vertices = value
    }

    fun getVertices(): Array<Point2> = vertices

    @JvmName("setUvsOf")
    fun setUvs(value: Array<Point2>) {
        uvs = value
    }

    @JvmName("setTextureOf")
    fun setTexture(value: Texture?) {
        texture = value
    }
}

/** A line through its points, of a colour or stroked with a texture; [isTextured] strokes by one. */
class Path(val isTextured: Boolean = false) : DisplayObject() {
    var color = 0
        private set
    var lineWidth = 1f
        private set
    var lineCap = 0
        private set
    private var points: Array<Point2> = emptyArray()
    var strokeTexture: Texture? = null
        private set

    @JvmName("setColorOf")
    fun setColor(value: Int) {
        color = value
    }

    @JvmName("setLineWidthOf")
    fun setLineWidth(value: Float) {
        lineWidth = value
    }

    @JvmName("setLineCapOf")
    fun setLineCap(value: Int) {
        lineCap = value
    }

    fun setPoints(value: Array<Point2>) {
        points = value
    }

    /** The points, which the caller may change in place. */
    fun getPoints(): Array<Point2> = points

    /** The length of the line through the points. */
    fun getLength(): Float = (1 until points.size).sumOf { points[it].sub(points[it - 1]).length().toDouble() }.toFloat()

    @JvmName("setStrokeTextureOf")
    fun setStrokeTexture(value: Texture?) {
        strokeTexture = value
    }
}
