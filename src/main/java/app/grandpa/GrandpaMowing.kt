/*
 * Runs a grandpa mowing scene through custom states 2000 to 2005, queued as commands with a value.
 * setupScene either places the actor part-way between waypoints 0 and 2 or walks him there. Each
 * 2000 run pushes the actor along x, but only during part of the mow/mow cycle, and stops after
 * the commanded distance. onFinish then queues the next step: the same line continues, or a new
 * line starts after a turn, with optional mow/mow_sweat breaks. _lastPosition and _newPosition
 * hold the x where the current run and line began. A "rain" event or elapsed above 180 switches
 * onFinish to the wind-down sequence.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import core.DebugFlags
import core.Logger
import core.StateUtil
import geom.Point2
import events.EventBus
import mood.Mood
import kotlin.math.abs
import kotlin.math.sqrt

class GrandpaMowing(controller: SceneController, actor: LandscapeSpineActor, private val mood: Mood, stateCount: Int = 0) :
    HomeScene("grandpa_mow", controller, actor, stateCount), EventBus.EventListener {
    /**
     * Set only by a "rain" event in onRainEvent and cleared nowhere in this class. Once true, it
     * ends the current 2000 run in update2 and sends onFinish into its wind-down branch.
     */
    private var rainStarted = false

    private var mowerVisible = false

    /**
     * State 2000 uses index 0. State 2003 uses currentCmd as the index: 1 plays mow/mow_start2, 2
     * plays mow/mow_finish2, 4 plays mow/mow_sweat and 5 plays mini_scene/forgot_something.
     */
    private val mowAnimations = arrayOf(
        "mow/mow",
        "mow/mow_start2",
        "mow/mow_finish2",
        "mow/rotation",
        "mow/mow_sweat",
        "mini_scene/forgot_something"
    );

    // Actor position at the start of the current mowing run
    private var _lastPosition = Point2(0f, 0f)

    // Actor position where the current line begins
    private var _newPosition = Point2(0f, 0f)


    init {
        investigateChances = 1
        isChangeLocked = true
    }

    /**
     * Opening mini-scene that setupScene adds one time in five. Command 2003 with 5 plays
     * mini_scene/forgot_something, and 1009 is added only when the mood is rainy and no hand is
     * enabled.
     */
    private fun queueMowActions() {
        queueAction(501)
        if (mood.isRainy() && !hasAnyHandEnabled()) {
            queueAction(1009)

        }
        queueAction(7)
        addCommand(2003, 5)
        addCommand(502, 0)

        queueAction(18)

        addCommand(500, 0)
        addCommand(4, 1000)
    }

    private fun showMower(v: Boolean) {
        this.mowerVisible = v
        if (v) {
            this.attachItemToHand2(
                0,
                0,
                "mower",
                null,
                0f,
                -1f,
                Point2(-7f, 90f).rotate(-162f),
                Point2(0f),
                0f,
                -162f
            )
        } else {
            this.clearItem("mower")
        }
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "MOWS"
            2003 -> "ACTION"
            2004 -> "BEGIN_LINE"
            2005 -> "SHOW_MOWER"
            else -> super.getStateName(state)
        }
    }

    override fun startState(state: Int, threads: Int) {
        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + threads + ")")
        // States from 2000 up are handled here after the mode and timer properties are stored;
        // lower states go to the base class.
        if (state >= 2000) {
            setModeProperty(state)
            setTimerProperty(threads)
            when (state) {
                2000 -> {
                    // Each run measures distance from here, so update2 compares against where this
                    // run began, not where the line began.
                    this._lastPosition = pos
                    this.playAnimationWithDefaults(0, mowAnimations[state - 2000], true)
                }
                2003 -> this.playAnimationWithDefaults(0, mowAnimations[currentCmd], false)
                2004 -> {
                    // Both 2004 and 2005 record or toggle something and then pass straight on to
                    // state 3.
                    this._newPosition = pos
                    this.setStateWithDefaults(3)
                }
                2005 -> {
                    // Only a value of exactly 1 shows the mower; any other value hides it.
                    this.showMower(currentCmd == 1)
                    this.setStateWithDefaults(3)
                }
            }
        } else {
            super.startState(state, threads)
        }
    }


    /**
     * Flipped turns during mow/mow or mow/mow_sweat use mow/rotation. After mow/mow_finish2 or the
     * forgot-something scene they use rotation/0. Unflipped turns in any of these get null.
     */
    override fun mapRotationAnim(walkAnim: String, flippedX: Boolean): String? {
        return if (walkAnim == mowAnimations[0] || walkAnim == mowAnimations[4]) {
            if (flippedX) mowAnimations[3] else null
        } else if (walkAnim == mowAnimations[2] || walkAnim == mowAnimations[5]) {
            if (flippedX) "rotation/0" else null
        } else {
            super.mapRotationAnim(walkAnim, flippedX)
        }
    }

    override fun currentSpeedFactor(): Float {
        val spineActor = this.spine
        var speed = 0f
        val entry = spineActor.state.getCurrent(0)
        if (entry != null) {
            val anim = entry.animationName
            if (anim != null) {
                // v % 1 is the position within the current loop. For example, trackTime 2.7 on a
                // track of 1.0 gives ratio 0.7, which is inside the window, so speed is speedScale
                // × 0.4. At ratio 0.3 speed stays 0 and the actor does not advance.
                val v = entry.trackTime / entry.trackDuration
                val ratio: Float = v % 1
                when {
                    anim == mowAnimations[0] -> if (ratio in .59574467f..0.85106385f) {
                        speed = this.speedScale * 0.4f
                    }
                    else -> {
                        speed = super.currentSpeedFactor()
                    }
                }
            }
        } else {
            speed = 0f
        }
        return speed
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // The cur test runs first, so leaving mow/mow_finish2 blends for 0.1 even when going into
        // mow/mow_start2. Entering mow/mow_start2 from any other clip cuts over with no blend.
        return if (setOf(mowAnimations[2]).contains(cur)) 0.1f else if (setOf(mowAnimations[1]).contains(next)) 0f else super.getBlendDuration(
            cur,
            next
        )
    }

    override fun onFinish() {
        // 1 when flipMode()[0] is mow/mow, which selects the continue-mowing branch; otherwise the
        // start-of-line branch runs.
        var newState = if (setOf(mowAnimations[0]).contains(this.flipMode()[0])) 1 else 0
        if (!this.rainStarted && !(this.elapsed > 180f)) {
            val boundRatio = 1 - this.mood.rainLevel()
            // Chance is sqrt(1 - rainLevel). For example, rainLevel 0.75 gives sqrt(0.25) = 0.5, a
            // 50% chance of the mow/mow_sweat break.
            val rainNear = this.random.nextFloat() < sqrt(boundRatio)
            if (newState != 0) {
                // Drift from the line start. Beyond 125 either way, the line ends: an optional
                // sweat break, then 502 with 0 (rightward) or 1 (leftward), then a new line start
                // and a 150 run. For example, a line start at x 100 with worldX 260 gives delta
                // 160 and takes the right branch, while worldX 0 gives -100 and stays on the line.
                val delta = this.actor.worldX - this._newPosition.toArray()[0]
                if (delta > 0.0f && abs(delta) > 125.0f) {
                    if (rainNear) {
                        this.addCommand(2003, 4)
                    }
                    this.addCommand(502, 0)
                    this.queueAction(2004)
                    this.addCommand(2000, 150)
                } else if (delta < 0.0f && abs(delta) > 125.0f) {
                    if (rainNear) {
                        this.addCommand(2003, 4)
                    }
                    this.addCommand(502, 1)
                    this.queueAction(2004)
                    this.addCommand(2000, 150)
                } else if (rainNear) {
                    this.addCommand(2000, 75)
                    this.addCommand(2003, 4)
                    this.addCommand(2000, 75)
                } else {
                    this.addCommand(2000, 150)
                }
            } else {
                this.addCommand(2005, 0)
                // Plays mow/mow_start2, records the line start through 2004, then mows with the
                // same rainNear split.
                this.addCommand(2003, 1)
                this.queueAction(2004)
                if (rainNear) {
                    this.addCommand(2000, 75)
                    this.addCommand(2003, 4)
                    this.addCommand(2000, 75)
                } else {
                    this.addCommand(2000, 150)
                }
            }
        } else {
            // Wind-down starts by playing mow/mow_finish2 (index 2).
            this.addCommand(2003, 2)
            this.addCommand(2005, 1)
            this.addCommand(14, 2)
            this.queueAction(18)
            this.addCommand(500, 0)
            this.addCommand(5, 0)
        }
    }

    override fun disposeScene() {
        super.disposeScene()
        landscapeView.unsubscribe(this)
        showMower(false)
    }

    override fun setupScene() {
        // Start point lies 40–60% of the way along from waypoint 2 towards waypoint 0.
        val ratio = this.random.nextFloat() * 0.2f + 0.4f
        // Offset from waypoint 2 to waypoint 0, scaled by ratio. For example, waypoint 0 at x 300,
        // waypoint 2 at x 100 and ratio 0.5 give dest x 100.
        val dest = pathProvider.getNode(0).position.minus(pathProvider.getNode(2).position).times(ratio)

        queueAction(1001)
        queueAction(1002)

        if (hasFlagBit(1)) {
            // Places the actor at waypoint 0 minus dest, which is ratio of the way from waypoint 0
            // toward waypoint 2 (x 200 in the example), facing direction 2.
            val start = pathProvider.getNode(0).position.minus(dest)
            this.actor.worldX = start.toArray()[0]
            this.actor.worldZ = start.toArray()[1]
            this.setDirection(2)
        } else {
            if (this.random.nextInt(5) == 0) {
                this.queueMowActions()
            }

            addCommand(2005, 1)
            queueAction(18)

            queueAction(501)

            if (mood.isRainy() && !hasAnyHandEnabled()) {
                queueAction(1009)
            }

            // dest is negated and truncated to Int, so dest x 100.7 becomes -100.
            this.addCommand(12, -dest.toArray()[0].toInt())
            this.addCommand(13, -dest.toArray()[1].toInt())

            addCommand(11, 0)
            addCommand(502, 1)
        }
        super.setupScene()

        // This subscription is what lets onEvent set rainStarted. disposeScene removes it.
        landscapeView.subscribe("rain", this)
    }

    private var weatherFactor = 1f

    override fun update2(deltaMs: Long) {
        super.update2(deltaMs)
        // For example, rainLevel 0.5 at time scale 1 gives (0.7 + 0.15) / 1 = 0.85.
        // getAnimDuration returns this value for every mowAnimations clip.
        this.weatherFactor = (0.7f + this.mood.rainLevel() * 0.3f) / this.getTimeScale()
        val delta = deltaMs / 1000f
        val state = this.getCurrentState()
        if (state != 2000) {
            if (state == 2003) {
                simpleStateUpdateWithDefaults(0, delta)
            }
        } else {
            val dir = StateUtil.toSign(this.getDirection())
            val force = currentSpeedFactor()
            // When currentSpeedFactor is 0, the force is 0 and 6 is passed as the speed.
            val speed = if (force > 0) walkSpeed else 6f

            this.applyForce(Point2(force * dir, 0f), speed, delta)
            val distance = abs(this.actor.worldX - this._lastPosition.toArray()[0])
            // A run ends on rain, on elapsed above 180, or once the x distance reaches the command
            // value. For example, a 75 run started at x 40 stops at x 115 or -35, and onFinish
            // then queues the next step.
            if (this.rainStarted || this.elapsed > 180f || distance >= this.currentCmd.toFloat()) {
                this.setStateWithDefaults(3)
            }
        }
    }

    override fun getStartAnimations(cur: String, next: String): Array<String>? {
        // After mow/mow_finish2, a turn into either diagonal walk is led by the matching
        // rotation_walk clip.
        return if (cur == mowAnimations[2]) {
            if (next == "walk/diagonal_walk_45") {
                arrayOf("rotation_walk/0_to_45")
            } else if (next == "walk/diagonal_walk_from_45") {
                arrayOf("rotation_walk/0_to_back45")
            } else {
                null
            }
        } else {
            super.getStartAnimations(cur, next)
        }
    }

    override fun onEvent(event: Any) {
        // The cast is unchecked, so any event that is not an EventBus.Event throws
        // ClassCastException.
        this.onRainEvent(event as EventBus.Event)
    }

    override fun initActor() {
        super.initActor()
        this.loadSkeletonWithDefaults("mower", "animation", 1.0f)
    }

    override fun getAnimDuration(track: Int, name: String): Float {
        return if (mowAnimations.contains(name)) {
            this.weatherFactor
        } else {
            super.getAnimDuration(track, name)
        }
    }

    fun onRainEvent(event: EventBus.Event) {
        if ("rain" == event.type) {
            this.rainStarted = true
        }
    }

    companion object {
    }
}
