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
    var rotation = 0f
    var isVisible = true

    @set:JvmName("setVisibleValue")
    var visible: Boolean
        get() = isVisible
        set(value) {
            isVisible = value
        }
    var isInteractive = false
    open var width = 0f
    open var height = 0f

    /** Both scales at once; reads the horizontal one. */
    var scale: Float
        get() = scaleX
        set(value) {
            scaleX = value
            scaleY = value
        }

    /** The hash of the name, 0 without a name. */
    val nameHash: Int
        get() = name?.hashCode() ?: 0

    /**
     * The colour transform the renderer applies: four multipliers (r, g, b, a) and four offsets.
     */
    private var colorTransform: FloatArray? = null

    /** The colour transform to fill in; [applyColorTransform] makes it take effect. */
    fun requestColorTransform(): FloatArray =
        colorTransform ?: floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f).also { colorTransform = it }

    fun setColorTransform(value: FloatArray?) {
        colorTransform = value
    }

    fun getColorTransform(): FloatArray? = colorTransform

    /** Asks the renderer to draw the object with its colour transform. */
    fun applyColorTransform() {
        invalidate()
    }

    fun requireParent(): Container = checkNotNull(parent) { "No parent, name=$name" }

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

    /** The point [p] of the stage in this object's coordinates, written to [out]. */
    fun globalToLocal(p: Point2, out: Point2 = Point2()): Point2 {
        val chain = generateSequence(this) { it.parent }.toList().asReversed()
        out.x = p.x
        out.y = p.y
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

    /** Called when the object was put in a container. */
    protected open fun doAdded() {
    }

    /** Called when the object was taken out of its container. */
    protected open fun doRemoved() {
    }

    internal fun notifyAdded() = doAdded()

    internal fun notifyRemoved() = doRemoved()
}

/**
 * A display object holding others; the first child is drawn first, under the later ones.
 */
open class Container : DisplayObject() {
    fun getChildByName(name: String): DisplayObject? = list.find { it.name == name }

    /** Children outside the screen are not drawn. */
    var useCulling = true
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
        child.notifyAdded()
    }

    fun removeChild(child: DisplayObject) {
        if (!list.remove(child)) return
        child.parent = null
        child.notifyRemoved()
    }

    fun contains(child: DisplayObject): Boolean = child in list

    fun getChildAt(index: Int): DisplayObject = list[index]

    override fun doDispose() {
        list.toList().forEach { it.dispose() }
    }
}

/** An event of a display object. */
open class DisplayObjectEvent(type: String) : Event(type)

/** A touch or key event that the stage passes to its listeners until one consumes it. */
open class InputEvent(type: String) : Event(type)
