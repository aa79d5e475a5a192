/*
 * Scripts a grandpa painter in the landscape as a queue of numbered commands, which the scene base
 * runs state by state. positionAtStart either places the actor at path node 7 or queues a walk
 * there, and in mode 1 it first asks for an interaction, which onEvent accepts only from grandma.
 * setupActions then queues start, paint and optional idle steps, a finish and the walk back.
 * startState plays an ACTION by using the current command as an index into animationNames, so the
 * speed, blend, duration and name overrides all depend on that table's order.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import app.spine.DualPoseSecond
import app.spine.SpinePair
import core.DebugFlags
import core.Logger
import core.StateUtil
import events.EventBus
import geom.Point2
import mathutil.MathHelper
import rs.lib.mp.spine.getState
import scene.landscape.world

class GrandpaArtist(controller: SceneController, actor: LandscapeSpineActor, mode: Int, variant: Int = 0): HomeScene("grandpa_artist", controller, actor, variant), rs.lib.mp.event.EventListener<EventBus.Event> {

    companion object {
        /**
         * State code handled here: startState keeps it, any higher state and 500 out of the base
         * class.
         */
        const val ACTION = 2000
    }

    /**
     * Value of the last accepted interaction_response; 1 creates the pairing, and while it is 0
     * positionAtStart drops mode 1 to 0 unless flag 2 is set.
     */
    private var interactionResult = 0
    /**
     * Pairing with grandma; setupActions advances it and clears it, reset advances it only.
     */
    private var interaction: DualPoseSecond? = null

    /**
     * ACTION commands refer to entries here by index: in the summer tree set 6 is start, 7 finish,
     * 8 to 13 paint_1 to paint_6, 14 to 19 idle_1 to idle_6; 20 to 36 are the monalisa entries.
     */
    private val animationNames = arrayOf(
        "artist/home_out",
        "artist/summer_tree/home_in",
        "artist/walk",
        "artist/summer_tree/walk2",
        "artist/diagonal_walk_45",
        "artist/diagonal_walk_from_45",
        "artist/start",
        "artist/summer_tree/finish",
        "artist/summer_tree/paint_1",
        "artist/summer_tree/paint_2",
        "artist/summer_tree/paint_3",
        "artist/summer_tree/paint_4",
        "artist/summer_tree/paint_5",
        "artist/summer_tree/paint_6",
        "artist/summer_tree/idle_1",
        "artist/summer_tree/idle_2",
        "artist/summer_tree/idle_3",
        "artist/summer_tree/idle_4",
        "artist/summer_tree/idle_5",
        "artist/summer_tree/idle_6",
        "artist/monalisa/home_in",
        "artist/monalisa/walk2",
        "artist/monalisa/finish",
        "artist/monalisa/paint_1",
        "artist/monalisa/paint_2",
        "artist/monalisa/paint_3",
        "artist/monalisa/paint_4",
        "artist/monalisa/paint_5",
        "artist/monalisa/paint_6",
        "artist/monalisa/idle_1",
        "artist/monalisa/idle_2",
        "artist/monalisa/idle_3",
        "artist/monalisa/idle_4",
        "artist/monalisa/idle_5",
        "artist/monalisa/idle_6",
        "artist/monalisa/idle_7",
        "artist/monalisa/start")

    /**
     * Duration returned for every name in this table except the walk cycles at 2 to 5.
     */
    private var baseSpeed = 1 / timeScale
    private var mode = mode // 0 - paints alone, 1 - waits for an interaction

    init {
        playMode = 1
        exitTime = 1.2f
        exitMargin = 0.1f
    }

    override fun getWalkVariant(): Int
        = 0

    /**
     * Facing is set to index 1 before the pair is built; when not enabled the first element is an
     * empty string.
     */
    override fun getHomeOutAnimation(enabled: Boolean): Pair<String, String> {
        setDirectionIndex(1)
        updateDirectionWithDefaults()
        return Pair(if (enabled) animationNames[0] else "", "artist/home_out")
    }

    override fun startState(state: Int, val_: Int) {
        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===${actor.name}.setState(${getStateName(state)}, $val_)")
        // Both stored properties come from the arguments; 500 stops motion, ACTION plays the entry
        // at currentCmd (command 8 plays paint_1), and other codes above ACTION only set the
        // properties.
        if (state >= ACTION || state == 500) {
            setModeProperty(state)
            setTimerProperty(val_)
            if (state == 500) {
                stopMotion()
            } else if (state == ACTION) {
                playAnimationWithDefaults(0, animationNames[currentCmd], false)
            }
        } else {
            super.startState(state, val_)
        }
    }

    override fun getCurrentSpeed(): Float {
        val entry = spine.getState().getCurrent(0)
        val name = if (entry != null) entry.animationName else null
        val speed: Float
        if (name != null) {
            // The walk cycles at 2 to 5 and the monalisa walk2 at 21 move at speedBase times
            // speedS; when track 0 has no entry the speed is 0.
            if (animationNames.slice(2..5).contains(name) || name == animationNames[21]) {
                speed = speedBase * speedS
            } else {
                speed = super.getCurrentSpeed()
            }
        } else {
            speed = 0f
        }
        return speed
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Blending is skipped when start follows nothing, into home_out or either home_in, from
        // summer finish to walk2, from monalisa walk2 to finish, out of monalisa start, and into
        // or out of monalisa finish.
        return if (cur == "" && next == animationNames[6]) {
            0f
        } else if (next == animationNames[0]) {
            0f
        } else if (next == animationNames[1] || next == animationNames[20]) {
            0f
        } else if (cur == animationNames[7] && next == animationNames[3] || cur == animationNames[21] && next == animationNames[22]) {
            0f
        } else if (cur == animationNames[36]) {
            0f
        } else if (cur == animationNames[22] || next == animationNames[22]) {
            0f
        } else {
            super.getBlendDuration(cur, next)
        }
    }

    override fun setupActions() {
        if (interaction != null) {
            interaction!!.advance()
        }

        interaction = null

        // Each of the six rounds draws a 1 in 3 chance of an idle before its paint; for i = 2 that
        // may queue idle_3 at 16, then paint_3 at 10.
        if (mode == 0) {
            addCommand(ACTION, 6) // start
            for (i in 0..5) {
                if (random.nextInt(3) == 0) {
                    addCommand(ACTION, i + 14) // idle X
                }

                addCommand(ACTION, i + 8) // paint X
            }
            addCommand(ACTION, 7) // finish
            addCommand(14, 9)
        }

        // Queued in both modes after any painting steps.
        addCommand(1, 2)
        stopAndPlay(18)
        stopAndPlay(500)
        stopAndPlay(5)
    }

    override fun getStateName(state: Int): String {
        return if (state == ACTION) "ACTION" else super.getStateName(state)
    }

    override fun reset() {
        super.reset()
        if (interaction != null) {
            interaction!!.advance()
        }
        // Stops replies to the interaction request from reaching onEvent.
        landscapeView.unregister(this)
    }

    override fun positionAtStart() {
        addCommand(1001, 0)
        addCommand(1002, 0)
        var offset: Point2
        // A mode 1 actor stands 20 units lower in z, which is applied as the offset to node 7.
        if (mode == 1) {
            landscapeView.register("interaction_response", this)
            landscapeView.dispatch(EventBus.Event("interaction_request", this, flags))
            if (!hasFlag(2) && interactionResult == 0) mode = 0
            offset = if (mode == 1) Point2(0f, -20f) else Point2(0f, 0f)
        } else {
            offset = Point2(0f, 0f)
        }

        // With flag 1 the actor is placed at once, with the point's y used as world z; otherwise
        // the walk commands carry the offset negated, so (0, -20) is sent as 0 and 20.
        if (hasFlag(1)) {
            val pos = pathProvider.getNode(7).world().transform(offset)
            actor.worldX = pos.x
            actor.worldZ = pos.y
        } else {
            stopAndPlay(18)
            addCommand(501, 1)
            if (mode == 1) {
                addCommand(14, 9)
                addCommand(12, -offset.x.toInt())
                addCommand(13, -offset.y.toInt())
                addCommand(11, 7)
            } else {
                addCommand(14, 9)
                addCommand(14, 7)
            }
        }

        super.positionAtStart()
    }

    override fun update2(ms: Long) {
        super.update2(ms)
        val dt = ms / 1e3f

        val state = currentState
        // While walking in direction 2 in mode 9, the depth is eased toward waypoint 9 but only
        // reduced, never pushed past it.
        if ((state == 1 || (state == 10 || state == 11)) && direction == 2 && currentCmd == 9) {
            val point = pathProvider.getNode(9).world()
            if (actor.worldZ > point.y) {
                actor.worldZ = MathHelper.lerpDt(actor.worldZ, point.y, 0.5f, dt)
            }
        } else if (state == ACTION) {
            // Once command 36, monalisa start, is reached here, velocity is zeroed and facing is
            // reset from the current direction.
            stopAndSetState(0, dt) {
                if (currentCmd == 36) {
                    val vel = velocity
                    vel.x = 0f
                    vel.y = 0f
                    vel.z = 0f
                    setDirectionIndex(StateUtil.toDirectionIndex(direction))
                    updateDirectionWithDefaults()
                }
            }
        }
    }

    override fun getAnimationName(speed: Float, velocityChanged: Boolean): String {
        if (motionType == "walk") {
            if (velocityChanged) {
                // Below speed 20 a changed velocity picks walk for direction 1, else monalisa or
                // summer walk2 by mode; at 20 or more it picks diagonal_walk_45, and without a
                // change diagonal_walk_from_45.
                if (speed < 20) {
                    return if (direction == 1) {
                        animationNames[2]
                    } else if (mode == 1) {
                        animationNames[21]
                    } else {
                        animationNames[3]
                    }
                } else {
                    return animationNames[4]
                }
            } else {
                return if (speed < 20) animationNames[2] else animationNames[5]
            }
        } else {
            return super.getAnimationName(speed, velocityChanged)
        }
    }

    override fun getAnimationDuration(direction: Int, name: String): Float {
        // Walk cycles use speedS as their duration and are matched before the broader table check
        // below.
        if (animationNames.slice(2..5).contains(name)) {
            return speedS
        }

        return if (animationNames.contains(name)) baseSpeed else super.getAnimationDuration(
            direction,
            name
        )
    }

    override fun onEvent(env: EventBus.Event) {
        if (DebugFlags.isDebug && isLogEnabled)
            Logger.info("===" + actor.name + ".onEvent(" + env.type + ")")

        if (env.type == "interaction_response") {
            // checkNotNull throws when the response has no source; responses from any actor other
            // than grandma are ignored.
            val obj = checkNotNull(env.source)
            if (obj.actor != landscapeModel.getGrandma()) return

            interactionResult = env.value
            if (interactionResult == 1) interaction = DualPoseSecond(
                this,
                obj,
                SpinePair.StartMode.NONE
            )
        }
    }

    override fun getHomeInAnimation(val_: Int): Pair<String, String> {
        // Mode 1 returns the monalisa home_in, otherwise the summer tree one, each paired with
        // artist/home_in.
        return if (mode == 1) Pair(
            animationNames.get(
                20
            ), "artist/home_in"
        ) else Pair(
            animationNames.get(
                1
            ), "artist/home_in"
        )
    }
}
