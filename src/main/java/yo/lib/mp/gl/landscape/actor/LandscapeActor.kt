package yo.lib.mp.gl.landscape.actor

import geom.Point2
import landscape.Landscape
import landscape.LandscapeView
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectEvent
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TouchEvent

/**
 * An actor of a landscape view: its [content] drawn at its world position, facing [direction] (1
 * to the left, 2 to the right). It runs one [script] at a time, ticked by the landscape's ticker
 * while the actor plays. Touches reach [onMotion]; a touch that ends on the actor is a tap.
 */
open class LandscapeActor(val landscapeView: LandscapeView, val content: DisplayObject) : Actor2d() {
    val onTap = Signal<LandscapeActor>()
    val onMotion = Signal<TouchEvent>()

    /** The area that takes touches, in the actor's space; none makes the actor untouchable. */
    var hitRect: Rectangle? = null

    /** When set, the actor's depth orders it among the other actors of its container. */
    var zOrderUpdateEnabled = false
    var script: Actor2dScript? = null
        private set
    var isPlay = false
        private set
    private val tick: (Long) -> Unit = { script?.tick(it) }

    var direction = 2
        set(value) {
            field = value
            content.scaleX = if (value == 1) -kotlin.math.abs(content.scaleX) else kotlin.math.abs(content.scaleX)
        }

    init {
        addChild(content)
    }

    val landscape: Landscape
        get() = landscapeView.landscape

    /** The distance from the viewer, in world units. */
    val distanceMeters: Float
        get() = worldZ

    /** The position on the ground: x across and y for the depth. */
    var worldPositionXZ: Point2
        get() = Point2(worldX, worldZ)
        set(value) {
            worldX = value.x
            worldZ = value.y
        }

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        script?.setPlay(value)
        doPlayChange(value)
    }

    /** Runs [script] on this actor in place of the one running. */
    fun runScript(script: Actor2dScript) {
        this.script?.let {
            this.script = null
            it.cancel()
        }
        this.script = script
        script.onFinishSignal.addOnce { if (this.script === script) this.script = null }
        script.setPlay(isPlay)
        script.start()
    }

    /** Passes a touch on the actor to its listeners. */
    fun handleTouch(e: TouchEvent) {
        onMotion.dispatch(e)
        if (!e.isDown && hitRect?.contains(e.x - x, e.y - y) != false) {
            onTap.dispatch(this)
            script?.dispatchEvent(DisplayObjectEvent("tap"))
        }
    }

    override fun onWorldChange() {
        if (zOrderUpdateEnabled) pseudoZ = worldZ
    }

    protected open fun doPlayChange(playing: Boolean) {
    }

    override fun doAdded() {
        landscapeView.context.ticker.onTick.add(tick)
    }

    override fun doRemoved() {
        landscapeView.context.ticker.onTick.remove(tick)
    }

    override fun doDispose() {
        script?.cancel()
        script = null
        super.doDispose()
    }
}
