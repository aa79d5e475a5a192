// Stand-in for the GL renderer's display list: it keeps the tree of objects and the properties
// the code sets on them (position, scale, alpha, size, depth), and draws nothing.
package rs.lib.mp.pixi

import geom.Point2
import rs.lib.mp.event.Event

/**
 * An object of the display list.
 */
open class DisplayObject {
    var name: String? = null
    var parent: Container? = null
        internal set
    var x = 0f
    var y = 0f
    var scaleX = 1f
    var scaleY = 1f
    var alpha = 1f
    var isVisible = true
    var isInteractive = false
    open var width = 0f
    open var height = 0f

    /** The depth the objects of a container are ordered by, the farthest first. */
    var pseudoZ = 0f
    var isDisposed = false
        private set

    /** The stage this object is on, or null while it is off the stage. */
    open val stage: Stage?
        get() = parent?.stage

    fun requireStage(): Stage = checkNotNull(stage) { "Not on a stage, name=$name" }

    /** Asks the renderer to draw the object again. */
    fun invalidate() {
    }

    fun localToGlobal(p: Point2): Point2 {
        var o: DisplayObject? = this
        val out = Point2(p.x, p.y)
        while (o != null) {
            out.x = o.x + out.x * o.scaleX
            out.y = o.y + out.y * o.scaleY
            o = o.parent
        }
        return out
    }

    fun globalToLocal(p: Point2): Point2 {
        val chain = generateSequence(this) { it.parent }.toList().asReversed()
        val out = Point2(p.x, p.y)
        for (o in chain) {
            out.x = (out.x - o.x) / o.scaleX
            out.y = (out.y - o.y) / o.scaleY
        }
        return out
    }

    open fun dispose() {
        if (isDisposed) return
        isDisposed = true
        parent?.removeChild(this)
        doDispose()
    }

    protected open fun doDispose() {
    }
}

/**
 * A display object holding others; the first child is drawn first, under the later ones.
 */
open class Container : DisplayObject() {
    private val list = ArrayList<DisplayObject>()

    val children: List<DisplayObject>
        get() = list

    fun addChild(child: DisplayObject) {
        addChildAt(child, list.size)
    }

    /** Puts the child at the index; a child already in the container is moved there. */
    fun addChildAt(child: DisplayObject, index: Int) {
        child.parent?.removeChild(child)
        list.add(index.coerceIn(0, list.size), child)
        child.parent = this
    }

    fun removeChild(child: DisplayObject) {
        if (list.remove(child)) child.parent = null
    }

    fun getChildAt(index: Int): DisplayObject = list[index]

    override fun doDispose() {
        list.toList().forEach { it.dispose() }
    }
}

/** An event of a display object. */
open class DisplayObjectEvent(type: String) : Event(type)

/** A touch or key event that the stage passes to its listeners until one consumes it. */
open class InputEvent(type: String) : Event(type)
