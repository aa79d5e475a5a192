/*
 * Runs a sunbathing routine on top of HomeScene. Codes 2000–2006 each play the sunbathe clip at
 * index state − 2000 and zero the horizontal velocity, while lower codes go to the base class.
 * onStart picks one of three placements, positions the actor or queues movement commands, queues
 * SUNBATHE_START and subscribes to "rain"; reset unsubscribes. chooseNextAction weighs the idle
 * clips against rolling over, and once rain arrives or elapsed time passes 120 it rolls back if
 * needed and queues the stop sequence.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import core.DebugFlags
import core.Logger
import events.EventBus
import geom.Point2
import util.WeightedPicker as WeightedChooser

/**
 * Every event delivered through onEvent is cast to EventBus.Event, and any other object makes that
 * cast throw ClassCastException.
 */
class GrandpaSunbathe private constructor(controller: SceneController, actor: LandscapeSpineActor, landscapeDirection: Int = 0) : HomeScene("grandpa_sunbathe", controller, actor, landscapeDirection), EventBus.EventListener {
    /**
     * Set only by onRainEvent and read in chooseNextAction; nothing here clears it, so once rain
     * is seen, every later decision heads for the stop sequence.
     */
    private var rainStarted = false

    /**
     * Fixed at construction, e.g. a timeScale of 1.5 gives 0.5; getAnimDuration returns it for
     * every sunbathe clip.
     */
    private val animDuration = 0.75f / timeScale

    init {
        setStartMode(1)
    }

    override fun startState(state: Int, requestedDirection: Int) {
        if (DebugFlags.isDebug && isLogEnabled) {
            Logger.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + requestedDirection + ")")
        }
        if (state < 2000) {
            super.startState(state, requestedDirection)
            return
        }
        // Both properties are set for every code of 2000 or more, before the when picks a clip.
        setModeProperty(state)
        setTimerProperty(requestedDirection)
        when (state) {
            STATE_SUNBATHE_START, STATE_SUNBATHE_STOP, STATE_IDLE_1, STATE_IDLE_2, STATE_IDLE_FLIPPED, STATE_ROTATION_TO, STATE_ROTATION_FROM -> {
                // The clip index is state − 2000, e.g. ROTATION_TO (2005) plays
                // "sunbathe/rotation" and IDLE_FLIPPED (2004) plays "sunbathe/idle_stomach".
                playAnimationWithDefaults(0, sunbatheAnims[state - 2000], false)
                // Zero the x and z velocity components
                val velocity = getVelocity()
                // Point2(0f) supplies zero for both writes; index 1 of the velocity is left as it
                // was.
                val zero = Point2(0f)
                velocity.values()[0] = zero.coords()[0]
                velocity.values()[2] = zero.coords()[1]
            }
        }
    }

    /**
     * "sunbathe/end" maps to "rotation/0" when value is true and to null otherwise; every other
     * clip defers to the base class.
     */
    override fun mapRotationAnim(walkAnim: String, value: Boolean): String? {
        return if (walkAnim == sunbatheAnims[1]) {
            (if (value) "rotation/0" else null)
        } else {
            super.mapRotationAnim(walkAnim, value)
        }
    }

    override fun chooseNextAction() {
        val rotationAnims = listOf(sunbatheAnims[4], sunbatheAnims[5])
        // True when flipMode()[0] holds "sunbathe/idle_stomach" or "sunbathe/rotation".
        val isInRotation = rotationAnims.contains(flipMode()[0])
        if (rainStarted || getElapsedTime() > 120f) {
            // While in that pose, ROTATION_FROM is queued first so the stop clip starts from the
            // unrotated pose.
            if (isInRotation) {
                queueCommand(STATE_ROTATION_FROM, 0)
            }
            queueCommand(STATE_SUNBATHE_STOP, 0)
            queueCommand(14, 2)
            addCommand(18)
            queueCommand(500, 0)
            queueCommand(5, 0)
            return
        }
        if (isInRotation) {
            // Weights 3:1 give IDLE_FLIPPED a 75 % chance and ROTATION_FROM 25 %.
            val flipChooser = WeightedChooser(
                Pair(3.0f, 0),
                Pair(1.0f, 1)
            )
            if (flipChooser.choose() == 0) {
                queueCommand(STATE_IDLE_FLIPPED, 0)
            } else {
                queueCommand(STATE_ROTATION_FROM, 0)
            }
            return
        }
        // Weights 2:2:1 give IDLE_1 40 %, IDLE_2 40 % and ROTATION_TO 20 %.
        val strategy = WeightedChooser(
            Pair(2.0f, 0),
            Pair(2.0f, 1),
            Pair(1.0f, 2)
        )
        when (strategy.choose()) {
            0 -> queueCommand(STATE_IDLE_1, 0)
            1 -> queueCommand(STATE_IDLE_2, 0)
            else -> queueCommand(STATE_ROTATION_TO, 0)
        }
    }

    override fun isAllowedAnim(baseAnim: String): Boolean {
        // Filters out the stomach idle and both rotation clips on top of the base rules.
        val notAllowed = listOf(sunbatheAnims[4], sunbatheAnims[5], sunbatheAnims[6])
        return !notAllowed.contains(baseAnim) && super.isAllowedAnim(baseAnim)
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            STATE_SUNBATHE_START -> "SUNBATHE_START"
            STATE_SUNBATHE_STOP -> "SUNBATHE_STOP"
            STATE_IDLE_1 -> "IDLE_1"
            STATE_IDLE_2 -> "IDLE_2"
            STATE_IDLE_FLIPPED -> "IDLE_FLIPPED"
            STATE_ROTATION_TO -> "ROTATION_TO"
            STATE_ROTATION_FROM -> "ROTATION_FROM"
            else -> super.getStateName(state)
        }
    }

    override fun reset() {
        super.reset()
        // This pairs with the subscribe at the end of onStart, so a reset instance stops receiving
        // rain events.
        getEventBus().unsubscribe(this)
    }

    override fun onStart() {
        // Ranges from 0.4 up to just under 0.6, since nextFloat returns values in [0, 1).
        val deckVar = 0.4f + 0.2f * getRandom().nextFloat()
        val reflectionPos: Point2
        var spotIndex: Int
        when (getRandom().nextInt(3)) {
            0 -> {
                reflectionPos = getSoundHolder().getSpot(0).position().sub(getSoundHolder().getSpot(2).position()).scale(deckVar)
                spotIndex = 0
            }
            1 -> {
                reflectionPos = getSoundHolder().getSpot(1).position().sub(getSoundHolder().getSpot(3).position()).scale(deckVar)
                spotIndex = 1
            }
            else -> {
                // The third case uses a fixed offset with spot 0, e.g. deckVar 0.5 gives (50, 40).
                reflectionPos = Point2(50f, 80f * deckVar)
                spotIndex = 0
            }
        }
        queueCommand(1001, 0)
        queueCommand(1003, 0)
        if (hasFlagBit(1)) {
            // The actor is placed at the chosen spot minus the offset; spot 0 also sets direction
            // index 2.
            val footPos = getSoundHolder().getSpot(spotIndex).position().sub(reflectionPos)
            actor.setWorldX(footPos.coords()[0])
            actor.setWorldZ(footPos.coords()[1])
            if (spotIndex == 0) {
                setDirectionIndex(2)
            }
        } else {
            addCommand(18)
            addCommand(501)
            if (spotIndex == 1) {
                queueCommand(1, 3)
            }
            // Offsets are negated and truncated toward zero by toInt, e.g. 40.7 becomes -40.
            queueCommand(12, -reflectionPos.coords()[0].toInt())
            queueCommand(13, -reflectionPos.coords()[1].toInt())
            queueCommand(11, spotIndex)
        }
        // 2000 is STATE_SUNBATHE_START, queued after placement; the rain subscription follows
        // super.onStart.
        queueCommand(2000, 0)
        super.onStart()
        getEventBus().subscribe("rain", this)
    }

    override fun update2(deltaTimeMs: Long) {
        super.update2(deltaTimeMs)
        val dt = deltaTimeMs / 1000f
        when (getCurrentState()) {
            STATE_SUNBATHE_START, STATE_SUNBATHE_STOP, STATE_IDLE_1, STATE_IDLE_2, STATE_IDLE_FLIPPED, STATE_ROTATION_TO, STATE_ROTATION_FROM -> simpleStateUpdateWithDefaults(0, dt)
        }
    }

    override fun onEvent(event: Any) {
        onRainEvent(event as EventBus.Event)
    }

    companion object {
        private const val STATE_SUNBATHE_START = 2000
        private const val STATE_SUNBATHE_STOP = 2001
        private const val STATE_IDLE_1 = 2002
        private const val STATE_IDLE_2 = 2003
        private const val STATE_IDLE_FLIPPED = 2004
        private const val STATE_ROTATION_TO = 2005
        private const val STATE_ROTATION_FROM = 2006
        /**
         * The order must match the state codes, because startState indexes this array with state −
         * 2000.
         */
        private val sunbatheAnims: kotlin.Array<String> = arrayOf("sunbathe/start", "sunbathe/end", "sunbathe/idle", "sunbathe/idle2", "sunbathe/idle_stomach", "sunbathe/rotation", "sunbathe/rotation2")

        operator fun invoke(controller: SceneController, actor: LandscapeSpineActor, landscapeDirection: Int = 0) =
            GrandpaSunbathe(controller, actor, landscapeDirection)
    }

    override fun getAnimDuration(trackIndex: Int, name: String): Float {
        // Any name in sunbatheAnims returns animDuration, e.g. "sunbathe/idle" gives 0.75 /
        // timeScale; all other names use the base duration.
        sunbatheAnims.forEach { if (it == name) return animDuration }
        return super.getAnimDuration(trackIndex, name)
    }

    fun onRainEvent(event: EventBus.Event) {
        // Only events whose type is "rain" set the flag; other types are ignored.
        if (event.type == "rain") {
            rainStarted = true
        }
    }
}
