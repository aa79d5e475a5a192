/*
 * Runs a skiing grandpa along a route, looping randomly chosen ski animations and moving him only
 * during set windows of each animation's track time. setupScene places him near a randomly chosen
 * screen edge, starts the animation loop, sets his velocity and subscribes to two bus events;
 * reset unsubscribes. The flipped flag is shared state: a "beware_road" event sets it and switches
 * to a slower walk, and a "disappear" event from the actor named "tractor" clears it. getStepSpeed
 * and getVerticalSpeed read track 0 each call to turn the current animation and its time into
 * motion.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import core.Logger
import core.StateUtil
import events.EventBus
import geom.Point2
import mood.Mood
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaSki(
    controller: SceneController,
    actor: LandscapeSpineActor,
    mood: Mood,
    index: Int = 0) :
    BaseActorScene("grandpa_ski", controller, actor, index), EventBus.EventListener {
    private var flipped = false
    /**
     * Scales with mood: intensity 0 gives 0.75 and intensity 1 gives 1.0, before division by
     * getSpeedScale(); for example intensity 0.4 gives 0.85 / getSpeedScale().
     */
    private val speed: Float = (0.75f + 0.25f * mood.intensity) / getSpeedScale()
    /**
     * Index into this array is kept in animIndex, which updateSpeed and getStepSpeed use to pick
     * the per-animation speed factor.
     */
    private val animNames = arrayOf("ski/push2", "ski/walk2", "ski/walk")
    private var animIndex = 0

    init {
        setLayer(1)
        setSpeedLimit(0.5f)
        setRoute(landscapeView.graph.findRoute(setOf(24, 5, 1, 21, 22)))

    }

    /**
     * Picks a side by comparing screenX with half the view width, snaps the actor's depth onto the
     * route and its screen x to the target, then shifts him 45 world units toward that side and
     * posts matching events with the side's route limit.
     */
    private fun moveTowards(screenX: Float) {
        val target = Point2(screenX, 0f)
        val facingRight = screenX > this.rootContainer.landscape.view.width * 0.5f
        // Each pass rebuilds the position from the actor's current world coordinates, projects it
        // onto the route and writes back the projected depth.
        for (i in 0 until 5) {
            val worldPos = Point2(actor.worldX, actor.worldZ)
            val projected = this.routeModel.projectPoint(worldPos)
            actor.worldZ = projected.coords[1]
            actor.screenX = this.getStage().globalToLocal(target).coords[0]
        }
        if (facingRight) {
            actor.worldX += 45f
            setDirectionIndex(1)
            postEvent(12, -50)
            postEvent(15, routeModel.rightLimit)
        } else {
            actor.worldX += -45f
            setDirectionIndex(2)
            postEvent(12, 50)
            postEvent(15, routeModel.leftLimit)
        }
        this.updateDirection()
        updateSpeed()
    }

    /**
     * Velocity is directionFactor × 0.4 × a per-animation factor; with a factor of 1 and animIndex
     * 1 that is 0.4 × 8 = 3.2, and depth velocity is zeroed.
     */
    private fun updateSpeed() {
        val speed = StateUtil.directionFactor(direction) * 0.8f * 0.5f
        this.velocity.v[2] = 0f
        this.velocity.v[0] = speed * when (animIndex) {
            0 -> 12f
            1 -> 8f
            2 -> 5f
            else -> 0f
        }
    }

    private fun playRandomAnim() {
        // nextInt(2, 5) excludes 5, so each pick plays 2 to 4 times.
        animIndex = random.nextInt(animNames.size)
        playAnim(animIndex, random.nextInt(2, 5))
    }

    /**
     * Plays numberOfIterations copies in all; with 3 that is two plain calls plus a final one
     * whose completion restarts the loop, and the first call passes false as the last argument
     * while later ones pass true.
     */
    private fun playAnim(index: Int, numberOfIterations: Int) {
        val name = animNames[index]
        animIndex = index
        for (i in 0 until numberOfIterations - 1) {
            this.playAnimation(0, name, false, i > 0)
        }

        this.playAnimation(0, name, false, true)?.runOnComplete { restartIfActive() }
    }
    /**
     * Keeps the random animation loop going only while the scene is active, so deactivation ends
     * it at the next completion.
     */
    private fun restartIfActive() {
        if (isActive) {
            playRandomAnim()
        }
    }

    override fun onStep(dir: Int): Boolean {
        spine.alpha = 1f
        setTargetPos(Point2(actor.worldX, actor.worldZ))
        return true
    }

    /**
     * Gives forward speed only inside the listed track-time windows of the current animation and
     * zero outside them; for example "ski/push2" at time 50 lies in 48..60 and gives 12 × speed,
     * while "ski/walk" when flipped gives 2.5 × speed.
     */
    override fun getStepSpeed(): Float {
        val current = spine.state.getCurrent(0) ?: return 0f
        val name = current.animationName
        val time = current.trackTime
        var speed = 0f

        when (name) {
            animNames[0] -> {
                if (SpineTrackEntry.inTimeIntervals(time, 4..13, 48..60)) {
                    speed = 12f * this.speed
                }
            }
            animNames[1] -> {
                if (SpineTrackEntry.inTimeIntervals(time, 4..14, 33..44)) {
                    speed = 8f * this.speed
                }
            }
            animNames[2] -> {
                if (SpineTrackEntry.inTimeIntervals(time, 10..21, 32..46)) {
                    speed = 5f * this.speed
                    if (flipped) {
                        speed = 0.5f * 5f * this.speed
                    }
                }
            }
            else -> return super.getStepSpeed()
        }
        return speed
    }

    /**
     * For "ski/walk" this steers depth toward the route: offset is a tenth of the gap to the route
     * projection, so a gap of 10 gives 1, and the window 10..21 adds −speed while 32..43 adds
     * +speed; when flipped it instead pulls toward a point 20 units from the route.
     */
    override fun getVerticalSpeed(): Float {
        val current = spine.state.getCurrent(0)
        if (current == null) {
            return 0f
        }
        val name = current.animationName
        val time = current.trackTime

        when (name) {
            animNames[2] -> {
                val projected = this.routeModel.projectPoint(posWS)
                if (flipped) {
                    return (posWS.coords[1] - projected.coords[1] - 20f) * -0.1f
                }
                val offset = (posWS.coords[1] - projected.coords[1]) * 0.1f
                if (SpineTrackEntry.inTimeIntervals(time, 10..21)) {
                    return -1f * this.speed - offset
                }
                return if (SpineTrackEntry.inTimeIntervals(time, 32..43)) 1f * this.speed - offset else -offset
            }
            else -> return super.getVerticalSpeed()
        }
    }

    /**
     * Re-routes from the start node and sends the actor to the edge matching the sign of his world
     * x.
     */
    override fun onLoad() {
        this.setRoute(this.landscapeView.graph.findRoute(this.landscapeView.startNode))
        if (actor.worldX > 0f) {
            this.moveTowards(this.rootContainer.landscape.view.width)
        } else {
            this.moveTowards(0f)
        }
        this.clearTrack(5)
    }

    override fun reset() {
        super.reset()
        this.eventBus.removeListener(this)
    }

    /**
     * nextInt(2) yields only 0 or 1, so the actor always goes to either the left or the right
     * edge.
     */
    override fun setupScene() {
        this.clearTrack(1001)
        this.clearTrack(1002)
        val side = this.random.nextInt(2)
        if (side != 0) {
            if (side == 1) {
                this.moveTowards(this.rootContainer.landscape.view.width)
            }
        } else {
            this.moveTowards(0f)
        }

        super.setupScene()
        playRandomAnim()
        updateSpeed()
        // These subscriptions are removed in reset, so every setupScene must be paired with a
        // reset.
        this.eventBus.addListener("beware_road", this)
        this.eventBus.addListener("disappear", this)
    }

    fun onSceneEvent(event: EventBus.Event) {
        if (isTraceEnabled()) Logger.info("===" + this.actor.name + ".onEvent(" + event.type + ")")
        val t = event.type
        if (t==  "beware_road") {
            flipped = true
            // The current track 0 entry loses its listener before the slower walk is queued four
            // times.
            this.getTrackEntries()[0]?.removeListener()
            this.playAnim(2, 4)
        } else if (t ==  "disappear") {
            // A "disappear" event without a target throws here.
            val target = event.target ?: throw IllegalStateException("Required value was null.")
            if (target.actor.name == "tractor") {
                flipped = false
            }
        }
    }

    override fun onEvent(event: Any) {
        // Any object that is not an EventBus.Event makes this cast throw ClassCastException.
        this.onSceneEvent(event as EventBus.Event)
    }

    /**
     * Returns the mood-based speed in place of the base duration for the three ski animations.
     */
    override fun getAnimDuration(trackIndex: Int, name: String): Float {
        if (this.animNames.contains(name)) {
            return speed
        }
        return super.getAnimDuration(trackIndex, name)
    }

    companion object
}
