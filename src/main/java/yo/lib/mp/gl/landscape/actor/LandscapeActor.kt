package yo.lib.mp.gl.landscape.actor

import b6.NativeBridgeAccess
import geom.Point2
import landscape.Landscape
import landscape.LandscapeView
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.DisplayObjectEvent
import rs.lib.mp.pixi.Path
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
    /**
     * The same lambda is added and removed, so the ticker drops it; the script ticks only while
     * the actor is added.
     */
    private val tick: (Long) -> Unit = { script?.tick(it) }

    var direction = 2
        set(value) {
            field = value
            // Only the sign of scaleX changes: 0.5 with direction 1 becomes -0.5, and setting 1
            // again keeps -0.5.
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

    @JvmName("setZOrderUpdateEnabledOf")
    fun setZOrderUpdateEnabled(value: Boolean) {
        zOrderUpdateEnabled = value
    }

    @JvmName("directionOf")
    fun getDirection(): Int = direction

    /** The space [worldX] and [worldY] are given in: 1 is the space of the physics shapes, y down. */
    var coordinateSpace = 0
        private set

    @JvmName("setCoordinateSpaceOf")
    fun setCoordinateSpace(value: Int) {
        coordinateSpace = value
    }

    /** [worldX] and [worldY]. */
    fun getWorldPositionXY(): Point2 = Point2(worldX, worldY)

    // The actor's shapes in the physics world.

    private val physics
        get() = NativeBridgeAccess.getInstance().getPhysicsWorld()

    /**
     * Makes the [content], a convex, a body of the physics world weighing [mass], dragged by the wind
     * by [drag] and lifted by [lift], its turn damped by [angularDamping]; [liftY] and [pressureY]
     * are where the lift and the wind act on it, which the world takes at its centre.
     */
    fun addConvexShape(mass: Float, drag: Float, lift: Float, angularDamping: Float, liftY: Float, pressureY: Float) {
        // Throws IllegalStateException when the content is not a Convex.
        check(content is Convex)
        // The lift passed on is lift times -liftY: lift 2 at liftY -0.5 gives 1.
        physics.addConvex(this, worldX, worldY, mass, drag, lift * -liftY, angularDamping, rotation)
        attachPhysics()
    }

    /**
     * Makes the [content], a path, a rope of the physics world [length] long through its points,
     * weighing [mass], falling by [gravity] and blown by the wind by [windFactor], its first point
     * held when [pinStart]; returns the ids of its joints. The world has no colliders: [collides] is
     * kept for the caller.
     */
    fun addRopeShape(length: Float, mass: Float, gravity: Point2, windFactor: Float, collides: Boolean, pinStart: Boolean = false): Collection<Number> {
        // Throws ClassCastException when the content is not a Path.
        val path = content as Path
        val (_, joints) = physics.addRope(this, path.getPoints(), length, mass, gravity, windFactor, pinStart)
        attachPhysics()
        return joints
    }

    /**
     * Holds the point [pointIndex] of [other]'s rope to [anchor] of this actor's body; [bodyIndex]
     * is this actor's body and [otherAnchor] the offset on the rope's point.
     */
    fun addJointBall(other: LandscapeActor, bodyIndex: Int, pointIndex: Int, anchor: Point2, otherAnchor: Point2) {
        // bodyIndex and pointIndex must be in range of each actor's bodies, or the lookup throws.
        val body = physics.bodiesOf(this)[bodyIndex]
        physics.addBall(body, anchor.sub(otherAnchor), physics.bodiesOf(other)[pointIndex])
    }

    /** The ids of the actor's bodies in the physics world: a rope's points, in order. */
    fun getPhysicsBody(): List<Number> = physics.bodiesOf(this).map { it.id }

    fun applyTorque(torque: Float) {
        // The torque goes to the first body only; an actor without bodies is left alone.
        physics.bodiesOf(this).firstOrNull()?.let { physics.applyTorque(it, torque) }
    }

    /** Takes the actor's shapes out of the physics world. */
    fun removeShape() {
        physics.remove(this)
    }

    private fun attachPhysics() {
        physics.attach(landscapeView.context.ticker)
        // The world has one step handler, replaced on each attach; it updates whichever actor the
        // world reports, not this one.
        physics.onStep = { (it as? LandscapeActor)?.onPhysicsStep() }
    }

    /** Puts the actor where its bodies are now: a body's place and turn, a rope's points. */
    private fun onPhysicsStep() {
        val bodies = physics.bodiesOf(this)
        val c = content
        if (c is Path) {
            val points = c.getPoints()
            // Bodies beyond the path's points are ignored.
            bodies.forEachIndexed { i, b -> if (i < points.size) points[i] = Point2(b.x, b.y) }
        } else bodies.firstOrNull()?.let {
            worldX = it.x
            worldY = it.y
            rotation = it.angle
        }
    }

    fun setPlay(value: Boolean) {
        // Setting the same value does nothing, so doPlayChange runs only on a change.
        if (isPlay == value) return
        isPlay = value
        script?.setPlay(value)
        doPlayChange(value)
    }

    /** Runs [script] on this actor in place of the one running. */
    fun runScript(script: Actor2dScript) {
        this.script?.let {
            // Cleared before cancel, so nothing that cancel triggers finds the old script still
            // current.
            this.script = null
            it.cancel()
        }
        this.script = script
        // A finish clears the field only if this script is still current, so a replaced script
        // cannot clear the one after it.
        script.onFinishSignal.addOnce { if (this.script === script) this.script = null }
        // The play state is set before start, so the script begins already playing or paused like
        // the actor.
        script.setPlay(isPlay)
        script.start()
    }

    /** Passes a touch on the actor to its listeners. */
    fun handleTouch(e: TouchEvent) {
        onMotion.dispatch(e)
        // A release is a tap when it lies in hitRect, taken relative to x and y; without a hitRect
        // every release is a tap.
        if (!e.isDown && hitRect?.contains(e.x - x, e.y - y) != false) {
            onTap.dispatch(this)
            script?.dispatchEvent(DisplayObjectEvent("tap"))
        }
    }

    override fun onWorldChange() {
        // pseudoZ follows worldZ only while z-order updates are enabled.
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
        // The shapes leave the physics world before disposal, so no step reaches a disposed actor.
        removeShape()
        script?.cancel()
        script = null
        super.doDispose()
    }
}
