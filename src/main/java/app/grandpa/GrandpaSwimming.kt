/*
 * Drives a landscape character through a swim outing, using either a human or a duck animation set
 * depending on the duck flag. positionAtStart queues the approach to the water, and planBehavior
 * queues the jump, the swim loops and the return home. Each custom state is begun in startState
 * and advanced each frame in update2, and most of these states end by calling startState(3). Two
 * extra spine actors, a one-shot splash and a looping wake, are loaded in initActor, positioned by
 * the water states and disposed in reset. A rain event replaces the rest of the queue with a
 * shorter route ashore and home.
 */
package app.grandpa

import mood.Mood
import core.DebugFlags
import core.Logger
import core.threadController
import events.EventBus
import geom.Point2
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign
import app.actor.LandscapeSpineActor
import rs.lib.mp.spine.SpineObject
import sound.LoopSound

/**
 * The duck flag picks the animation prefixes, splash timing and movement model for the whole
 * outing. The mood supplies the energy, patience, hurry and smoking values read while planning and
 * updating.
 */
class GrandpaSwimming(
    controller: SceneController,
    actor: LandscapeSpineActor,
    private val duck: Boolean,
    private val mood: Mood,
    moonPhase: Int = 0
) : HomeScene("grandpa_swimming", controller, actor, moonPhase), EventBus.Listener {
    /**
     * One-shot splash for the jump, dive and surface states. It is created in initActor, so it
     * must not be touched before that runs.
     */
    private lateinit var splashActor: LandscapeSpineActor

    /**
     * Looping wake that follows the swimmer during STATE_SWIM and is hidden or faded out when the
     * swim ends.
     */
    private lateinit var splashLoopActor: LandscapeSpineActor

    private val splashSpine: SpineObject
        get() = splashActor.spine

    private val splashLoopSpine: SpineObject
        get() = splashLoopActor.spine

    private lateinit var splashSound: LoopSound

    /**
     * Absolute world x that the current swim or slide state stops at, set from path point 18 plus
     * the state's msec argument.
     */
    private var swimmingTarget = 0f

    private var currentAnimation: String? = null

    /**
     * Recomputed every frame in update2 from mood energy, and returned as the duration factor for
     * the looping swim animations.
     */
    private var speedScale2 = 1f

    /**
     * Target minus the start x, taken when the state begins. Only its sign is used afterwards, to
     * pick the travel direction and which crossing test ends the state.
     */
    private var swimOffset = 0f

    init {
        setMode(1)
    }

    /**
     * In duck mode both the character and the home use the duck-specific home-out pair; otherwise
     * the base pair is kept.
     */
    override fun getHomeOutAnimation(isOpen: Boolean): Pair<String, String> =
        if (!duck) super.getHomeOutAnimation(isOpen) else Pair("duck/home_out", "open_home_out")

    override fun getHomeInAnimation(mode: Int): Pair<String, String> =
        if (!duck) super.getHomeInAnimation(mode) else Pair("duck/home_in", "open_home_in")

    /**
     * Base states below STATE_JUMP are passed to the superclass unchanged. Only the custom states
     * set the mode and timer properties here before their own setup runs.
     */
    override fun startState(state: Int, msec: Int) {
        if (DebugFlags.isDebug && isLogEnabled) {
            Logger.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + msec + ")")
        }
        if (state < Companion.STATE_JUMP) {
            super.startState(state, msec)
            return
        }
        setModeProperty(state)
        setTimerProperty(msec.toLong())
        when (state) {
            Companion.STATE_HOME_RUN_OUT -> {
                dir = 2
                updateDirection()
                // Starts at the home point's x at a fixed depth. update2 moves the depth from 457
                // to 455 once the run has played for more than a second.
                val home = pathProvider.getPoint(2).getPosition()
                actor.worldX = home.getValues()[0]
                actor.worldY = 0f
                actor.worldZ = 457f
                spine.alpha = 1f
                runAnim(0, "home_out/home_out_run", false)
                landscapeModel.getHome().setAnimation("open_home_out_run", getHomeTrack())
                landscapeModel.getHome().setAnimation("idle", getHomeTrack(), true)
            }

            Companion.STATE_COME_SHORE -> {
                // Zeroes the x and z velocity components so that the walk ashore in update2 starts
                // from rest.
                val v = Point2(0f)
                velocity.getValues()[0] = v.getValues()[0]
                velocity.getValues()[2] = v.getValues()[1]
                runAnim(0, "swimming/get_out_of_water", false)
                runAnim(0, "swimming/shake_after_water", false, true)
            }

            Companion.STATE_JUMP -> {
                val prefix = if (duck) "duck" else "swimming"
                val dx: Float
                val speed: Float
                val delayMs: Long
                // The jump variant depends on whether the actor arrived running. A running start
                // uses a shorter reach and an earlier splash than a standing jump: 150 against 180
                // units, and 850 against 1800 ms for the human sound.
                if (trackAnimations[0].contains("run")) {
                    runAnim(0, prefix + "/jump_after_run", false)
                    dx = 150f
                    speed = 35f
                    delayMs = 850
                } else {
                    runAnim(0, prefix + "/jump_water", false)
                    dx = 180f
                    speed = 60f
                    delayMs = 1800
                }
                if (duck) {
                    val actor = splashActor
                    actor.worldX = this.actor.worldX + dx
                    actor.worldY = 10f
                    actor.worldZ = this.actor.worldZ - 1
                    // the splash starts when the duck touches the water
                    val delay = (speed / 30) * 1000
                    checkNotNull(threadController()).runLater({
                        playSoundObj(splashSound)
                        splashActor.visible = true
                        splashSpine.state.clearTrack(0)
                        splashSpine.state.setAnimation(0, "animation", false)
                    }, delay.toLong())
                } else {
                    // For the human, only the sound is delayed here. The visible splash is placed
                    // later in update2, once the jump animation completes.
                    playSoundDelayed(delayMs, splashSound)
                }
            }

            Companion.STATE_DIVE -> {
                runAnim(0, "swimming/dive", false)
                val actor = splashActor
                actor.worldX = this.actor.worldX
                actor.worldY = 10f
                actor.worldZ = this.actor.worldZ - 1
                splashSpine.state.clearTrack(0)
                // Spine's addAnimation delay is in seconds, so the surface splash shows 0.6 s into
                // the dive, roughly where the body enters the water.
                splashSpine.state.addAnimation(0, "animation2", false, 0.6f)
            }

            Companion.DUCK_COME_SHORE -> {
                val v = Point2(0f)
                velocity.getValues()[0] = v.getValues()[0]
                velocity.getValues()[2] = v.getValues()[1]
                runAnim(0, "duck/get_out_of_water", false)
            }

            Companion.STATE_SURFACE -> {
                // msec is used as a direction flag rather than a duration: 1 faces dir 2, and any
                // other value faces dir 1.
                dir = if (msec != 1) 1 else 2
                updateDirection()
                runAnim(0, "swimming/float", false)
                val actor = splashActor
                actor.worldX = this.actor.worldX
                actor.worldY = 10f
                actor.worldZ = this.actor.worldZ - 1
                splashSpine.state.setAnimation(0, "animation2", false)
            }

            Companion.STATE_SWIM -> {
                // The human target scales msec by the same factor used for swim speed, so
                // STATE_SWIM 550 aims about 859 units past point 18. The duck states below add
                // msec unscaled.
                swimmingTarget = pathProvider.getPoint(18).getPosition().getValues()[0] + msec * 1.5624999f
                swimOffset = swimmingTarget - actor.worldX
                runAnim(0, "swimming/swim_start", true)
                runAnim(0, "swimming/swim", true, true)
                splashLoopSpine.setAnimation(0, "animation", true, false)
                splashLoopSpine.alpha = 0.5f
                splashLoopActor.visible = true
            }

            Companion.STATE_IDLE -> {
                // The idle length comes from msec and is counted down in update2.
                stateTimer = msec.toLong()
                runAnim(0, "swimming/idle", true)
            }

            // Both duck mode states set currentAnimation, which from then on overrides
            // getAnimationName and feeds getCurrentSpeed.
            Companion.DUCK_SET_MODE_RUN -> {
                spine.alpha = 1f
                runRunMode()
                currentAnimation = "duck/run"
                startState(3)
            }

            Companion.DUCK_SET_MODE_WALK -> {
                spine.alpha = 1f
                walkAnimSetup()
                currentAnimation = "duck/walk"
                startState(3)
            }

            Companion.DUCK_SWIM -> {
                swimmingTarget = pathProvider.getPoint(18).getPosition().getValues()[0] + msec.toFloat()
                swimOffset = swimmingTarget - actor.worldX
                runAnim(0, "duck/swimming", true)
            }

            Companion.DUCK_SIT_BACK -> {
                swimmingTarget = pathProvider.getPoint(18).getPosition().getValues()[0] + msec.toFloat()
                swimOffset = swimmingTarget - actor.worldX
                runAnim(0, "duck/swimming_idle2", true)
            }

            Companion.DUCK_SLIDE -> {
                swimmingTarget = pathProvider.getPoint(18).getPosition().getValues()[0] + msec.toFloat()
                swimOffset = swimmingTarget - actor.worldX
                runAnim(0, "duck/swimming_idle", true)
            }

            Companion.DUCK_FLIP -> {
                // Same direction flag as STATE_SURFACE: msec 1 means dir 2.
                val d = if (msec != 1) 1 else 2
                if (dir != d) {
                    dir = d
                    // turn around first, the queue goes on once the rotation is over
                    runAnim(0, "duck/rotation", false)?.runOnComplete {
                        updateDirection()
                        val entry = runAnim(0, "duck/rotation", false, false, true)
                        entry?.mixDuration = 0f
                        entry?.runOnComplete {
                            // The next state is posted to the thread controller rather than
                            // started inside the spine completion callback.
                            controller.getThreadController().post {
                                startState(3, 0)
                            }
                        }
                    }
                } else {
                    // With no turn needed, the flip finishes at once through the base class.
                    super.startState(3, 0)
                }
            }

            Companion.STATE_TRY_WATER -> {
                if (rng().nextBoolean()) {
                    runAnim(0, "swimming/testing_water", false)
                } else {
                    runAnim(0, "swimming/testing_water2", false)
                }
            }

            Companion.DUCK_KRYA -> {
                runAnim(0, "duck/krya_krya", false)
            }
        }
    }

    override fun planBehavior(): Unit {
        queueCmd(Companion.STATE_JUMP, 0)
        // The number of swim loops follows energy and is at least one. Energy 0.5 gives 2.5, which
        // rounds to 3; energy 0 gives 0, which is raised to 1.
        val n = (mood.getEnergy() * 5).roundToInt().coerceAtLeast(1)
        // Upper bound, exclusive, for the duck's random sit-back pause. Patience 1 gives 15000, so
        // pauses fall between 4000 and 14999 ms.
        val rest = 6000 + (mood.getPatience() * 9000).toInt()
        for (i in 0 until n) {
            if (duck) {
                queueCmd(Companion.DUCK_SWIM, 350)
                if (rng().nextBoolean()) {
                    queueCmd(Companion.DUCK_SLIDE, 750)
                } else {
                    queueCmd(Companion.DUCK_SIT_BACK, 750)
                    queueCmd(4, rng().nextInt(4000, rest))
                }
                if (rng().nextBoolean()) {
                    queueCmd(Companion.DUCK_KRYA, 0)
                }
                queueCmd(Companion.DUCK_FLIP, 0)
                // Every loop except the last swims back and flips to dir 2. The last loop ends
                // with a short swim and slide before going ashore.
                if (i < n - 1) {
                    queueCmd(Companion.DUCK_SWIM, 450)
                    if (rng().nextBoolean()) {
                        queueCmd(Companion.DUCK_SLIDE, 200)
                    } else {
                        queueCmd(Companion.DUCK_SIT_BACK, 200)
                        queueCmd(4, rng().nextInt(4000, rest))
                    }
                    queueCmd(Companion.DUCK_FLIP, 1)
                } else {
                    queueCmd(Companion.DUCK_SWIM, 350)
                    queueCmd(Companion.DUCK_SLIDE, 90)
                }
            } else {
                // Human loop: wait, surface facing dir 2, idle, swim out, dive; then repeat
                // surfacing facing dir 1 with a shorter swim.
                queueCmd(4, rng().nextInt(3000, 5000))
                queueCmd(Companion.STATE_SURFACE, 1)
                queueCmd(Companion.STATE_IDLE, rng().nextInt(1000, 5000))
                queueCmd(Companion.STATE_SWIM, 550)
                queueCmd(Companion.STATE_DIVE, 0)
                queueCmd(4, rng().nextInt(3000, 5000))
                queueCmd(Companion.STATE_SURFACE, 0)
                queueCmd(Companion.STATE_IDLE, rng().nextInt(1000, 5000))
                queueCmd(Companion.STATE_SWIM, 120)
                queueCmd(Companion.STATE_DIVE, 0)
            }
        }
        if (duck) {
            queueCmd(Companion.DUCK_COME_SHORE, 0)
        } else {
            queueCmd(4, 500)
            queueCmd(Companion.STATE_SURFACE, 0)
            queueCmd(Companion.STATE_COME_SHORE, 0)
        }
        // This closing sequence is identical to the one onRain queues.
        queueCmd(1, 2)
        queueCmd(18)
        queueCmd(500, 0)
        queueCmd(5, 0)
    }

    override fun getCurrentSpeed(): Float {
        // With nothing on track 0 the speed is 0.
        val animation = spine.state.getCurrent(0)?.animationName ?: return 0f
        return when (animation) {
            "duck/krya_krya" -> 0.1f
            // This branch matches only while the animation is the one chosen by the duck mode
            // states. A name containing run uses runSpeed; any other name uses the walk speed
            // scaled by speedS.
            currentAnimation -> {
                if (animation.contains("run")) runSpeed else baseSpeed * speedS
            }

            else -> return super.getCurrentSpeed()
        }
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            Companion.STATE_JUMP -> "JUMP"
            Companion.STATE_SWIM -> "SWIM"
            Companion.STATE_DIVE -> "DIVE"
            Companion.STATE_SURFACE -> "SURFACE"
            Companion.STATE_IDLE -> "IDLE"
            Companion.STATE_COME_SHORE -> "COME_ASHORE"
            Companion.DUCK_COME_SHORE -> "DUCK_COME_ASHORE"
            Companion.STATE_TRY_WATER -> "TRY_WATER"
            Companion.STATE_HOME_RUN_OUT -> "HOME_RUN_OUT"
            Companion.DUCK_SWIM -> "DUCK_SWIM"
            Companion.DUCK_FLIP -> "DUCK_FLIP"
            Companion.DUCK_SLIDE -> "DUCK_SLIDE"
            Companion.DUCK_SIT_BACK -> "DUCK_SIT_BACK"
            Companion.DUCK_SET_MODE_RUN -> "DUCK_SET_MODE_RUN"
            Companion.DUCK_SET_MODE_WALK -> "DUCK_SET_MODE_WALK"
            else -> super.getStateName(state)
        }
    }

    /**
     * Unregisters the rain listener added in positionAtStart. The splash actors are disposed only
     * if initActor created them, which avoids touching an unset lateinit property.
     */
    override fun reset() {
        super.reset()
        landscapeView.off(this)
        if (!::splashActor.isInitialized) return
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override fun positionAtStart() {
        val a = pathProvider.getPoint(2).getPosition()
        actor.worldX = a.getValues()[0]
        actor.worldZ = a.getValues()[1] + 2
        spine.alpha = 0f
        splashSound = landscapeModel.getSoundPool().getSound("village/village_splash.ogg")
        // These commands are queued before any approach route, so they run first in every branch
        // below.
        queueCmd(1001, 0)
        queueCmd(1003, 0)
        // With flag bit 1 the actor starts at point 18 facing dir 2, and every branch skips its
        // walk to the water.
        if (hasFlagBit(1)) {
            val a2 = pathProvider.getPoint(18).getPosition()
            actor.worldX = a2.getValues()[0]
            actor.worldZ = a2.getValues()[1]
            dir = 2
        }
        // In a hurry, the duck runs and the human uses the home run-out. Otherwise the duck walks,
        // and the human may first take a smoke if no hand is busy, then ends by testing the water.
        if (mood.isInHurry()) {
            if (duck) {
                if (!hasFlagBit(1)) {
                    queueCmd(18)
                    queueCmd(501)
                    queueCmd(Companion.DUCK_SET_MODE_RUN, 0)
                    queueCmd(1, 18)
                }
                queueCmd(Companion.DUCK_SET_MODE_WALK, 0)
            } else {
                if (!hasFlagBit(1)) {
                    queueCmd(18)
                    queueCmd(Companion.STATE_HOME_RUN_OUT, 0)
                    queueCmd(9, 0)
                    queueCmd(1, 18)
                }
                queueCmd(8, 0)
            }
        } else if (duck) {
            if (!hasFlagBit(1)) {
                queueCmd(18)
                queueCmd(501)
                queueCmd(Companion.DUCK_SET_MODE_WALK, 0)
                queueCmd(1, 18)
            }
            queueCmd(Companion.DUCK_SET_MODE_WALK, 0)
        } else {
            if (!hasFlagBit(1)) {
                queueCmd(18)
                queueCmd(501)
                if (mood.wantsToSmoke() && !hasAnyHandEnabled()) {
                    queueCmd(1009, 0)
                }
                queueCmd(8, 0)
                queueCmd(12, 50)
                queueCmd(11, 18)
            }
            queueCmd(Companion.STATE_TRY_WATER, 0)
        }
        super.positionAtStart()
        // Registered last, so rain can only rewrite a queue that is already fully built.
        landscapeView.on("rain", this)
    }

    override fun update2(deltaTime: Long): Unit {
        super.update2(deltaTime)
        val dt = deltaTime * 0.001f
        // Energy 0 gives 0.7 and energy 1 gives about 1.3.
        speedScale2 = 0.59999996f * mood.getEnergy() + 0.7f
        when (currentState) {
            Companion.STATE_TRY_WATER, Companion.STATE_SURFACE, Companion.STATE_DIVE -> {
                splashLoopSpine.alpha = 0f
                // A missing track entry counts as finished, so these states cannot stall without
                // an animation.
                if (trackEntries[0]?.isComplete ?: true) {
                    startState(3)
                }
            }

            Companion.STATE_IDLE -> {
                // Each frame subtracts at most 50 ms, so one long frame cannot skip the idle. A
                // 200 ms frame removes only 50.
                stateTimer = stateTimer - min(50L, deltaTime)
                if (stateTimer <= 0L) {
                    startState(3)
                }
            }

            Companion.STATE_SWIM -> {
                actor.worldX += swimOffset.sign * dt * 50f * 1.5624999f * speedS
                // Keeps the wake a fixed distance behind the swimmer, on the side opposite the
                // travel direction.
                splashLoopActor.worldX = actor.worldX - (swimOffset.sign * 35f * 1.5624999f)
                splashLoopActor.worldZ = actor.worldZ
                // Ends the swim when the actor reaches or passes the target, checked from the side
                // it started on.
                if (swimOffset > 0f && actor.worldX >= swimmingTarget) {
                    startState(3)
                    splashLoopActor.visible = false
                } else if (swimOffset < 0f && actor.worldX <= swimmingTarget) {
                    startState(3)
                    splashLoopSpine.alpha = 0f
                }
            }

            Companion.STATE_COME_SHORE -> {
                // The actor moves shoreward only during the get-out animation, so the shake queued
                // after it plays in place.
                if (spine.state.getCurrent(0)?.animationName == "swimming/get_out_of_water") {
                    actor.worldX -= dt * 33f * 1.5624999f
                }
                if (trackEntries[0]?.isComplete == true) {
                    startState(3)
                }
            }

            Companion.DUCK_COME_SHORE -> {
                if (spine.state.getCurrent(0)?.animationName == "duck/get_out_of_water") {
                    actor.worldX -= dt * 33f
                }
                if (trackEntries[0]?.isComplete == true) {
                    startState(3)
                }
            }

            Companion.STATE_JUMP -> {
                if (duck) {
                    // The duck is pushed forward during its jump. The human is only damped, and is
                    // moved to the water in one step when the animation ends.
                    applyForce(Point2(baseSpeed * speedS, 0f), 2f, dt)
                } else {
                    applyForce(Point2(0f), 2f, dt)
                }
                if (trackEntries[0]?.isComplete ?: true) {
                    if (!duck) {
                        actor.worldX = actor.worldX + 164.06248f
                        val actor = splashActor
                        actor.worldX = this.actor.worldX
                        actor.worldY = 10f
                        actor.worldZ = this.actor.worldZ
                        actor.visible = true
                        splashSpine.setAnimation(0, "animation", false, false)
                    }
                    startState(3)
                }
            }

            Companion.STATE_HOME_RUN_OUT -> {
                val track = trackEntries[0]
                if (track == null) {
                    startState(3)
                } else {
                    if (track.trackTime > 1f) {
                        actor.worldZ = 455f
                    }
                    // Total length equals elapsed plus remaining time. The state ends 0.6 s before
                    // the end, so a 2 s run hands over at 1.4 s.
                    val trackLength = track.trackTime + track.trackRemainingTime
                    if (track.isComplete || track.trackTime > trackLength - 0.6f) {
                        startState(3)
                    }
                }
            }

            Companion.DUCK_SWIM -> {
                // Pushes toward the target with force scaled by speedS. The state ends on reaching
                // or crossing swimmingTarget.
                applyForce(Point2(speedS * 2.5f * swimOffset.sign, 0f), 2f, dt)
                if (swimOffset > 0f && actor.worldX >= swimmingTarget) {
                    startState(3)
                } else if (swimOffset < 0f && actor.worldX <= swimmingTarget) {
                    startState(3)
                }
            }

            Companion.DUCK_SLIDE -> {
                // A weak opposing force lets the duck glide. The glide ends at the target or once
                // horizontal speed falls below 0.1.
                applyForce(Point2(0f), 0.3f, dt)
                if (
                    (swimOffset > 0f && actor.worldX >= swimmingTarget) ||
                    (swimOffset < 0f && actor.worldX <= swimmingTarget) ||
                    abs(velocity.getValues()[0]) < 0.1f
                ) {
                    startState(3)
                }
            }

            Companion.DUCK_SIT_BACK -> {
                applyForce(Point2(0f), 0.3f, dt)
                if (
                    (swimOffset > 0f && actor.worldX >= swimmingTarget) ||
                    (swimOffset < 0f && actor.worldX <= swimmingTarget) ||
                    abs(velocity.getValues()[0]) < 0.1f
                ) {
                    startState(3)
                }
            }

            Companion.DUCK_FLIP -> {
                // The flip only damps motion here; its end is driven by the rotation callbacks set
                // up in startState.
                applyForce(Point2(0f), 0.2f, dt)
            }

            Companion.DUCK_KRYA -> {
                // Walk speed is set to 0.2 only for this one update and then restored, so the krya
                // state creeps along slowly.
                val sp = getWalkSpeed()
                setWalkSpeed(0.2f)
                simpleStateUpdate(0, dt)
                setWalkSpeed(sp)
            }
        }
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Checks run in order and the first match wins, so a switch from swim to swim returns 0
        // before the swim-to-idle rule is reached.
        if (next == "swimming/float") return 0f
        if (next == "swimming/swim_start") return 0.2f
        if (next == "swimming/swim") return 0f
        if (next == "swimming/run") return 0.3f
        if (cur == "swimming/swim" && next == "swimming/idle") return 0.5f
        if (next == "duck/swimming_idle2") return 0.8f
        if (next.contains("home_out")) return 0f
        return super.getBlendDuration(cur, next)
    }

    override fun getWalkVariant(): Int =
        if (duck) 0 else super.getWalkVariant()

    /**
     * Any event that is not an EventBus.Event makes this cast throw.
     */
    override fun onEvent(e: Any?): Unit = onRain(e as EventBus.Event)

    override fun getAnimationName(speed: Float, fullWalk: Boolean): String =
        currentAnimation ?: super.getAnimationName(speed, fullWalk)

    /**
     * Only the looping swim animations are scaled, so higher energy changes their pace while
     * one-shot clips keep their base duration.
     */
    override fun getAnimDuration(state: Int, name: String): Float = when (name) {
        "duck/swimming", "duck/swimming_idle", "swimming/swim", "duck/swimming_idle2" -> speedScale2
        else -> super.getAnimDuration(state, name)
    }

    override fun initActor(): Unit {
        super.initActor()
        splashActor = loadSkeleton(
            "water_pluh", "animation", 0.78124994f
        )
        splashLoopActor = loadSkeleton(
            "water_splash", "animation", 0.23437499f
        )
        splashActor.name = "splash"
        splashLoopActor.name = "splash_loop"
    }

    /**
     * Rain is ignored once the character is already coming ashore. Otherwise the remaining queue
     * is cleared and rebuilt.
     */
    fun onRain(event: EventBus.Event) {
        if (event.type != "rain") return
        if (listOf(Companion.STATE_COME_SHORE, Companion.DUCK_COME_SHORE).contains(currentState)) return
        removeCmd()
        queueCmd(8, 0)
        // A jump or water test in progress is queued again so that it can finish.
        if (listOf(Companion.STATE_JUMP, Companion.STATE_TRY_WATER).contains(currentState)) {
            queueCmd(currentState, 0)
        }
        // Being in state 4 or in a water state triggers a route back to shore. The duck flips,
        // swims a little and gets out. The human surfaces first if diving or in state 4, or dives
        // and surfaces if facing dir 2, then swims, idles and comes ashore.
        if (listOf(4).contains(currentState) ||
            (currentState >= Companion.STATE_JUMP && !listOf(Companion.STATE_TRY_WATER, Companion.STATE_HOME_RUN_OUT, Companion.DUCK_SET_MODE_RUN, Companion.DUCK_SET_MODE_WALK).contains(currentState))
        ) {
            if (duck) {
                queueCmd(Companion.DUCK_FLIP, 0)
                queueCmd(Companion.DUCK_SWIM, 90)
                queueCmd(Companion.DUCK_COME_SHORE, 0)
            } else {
                if (currentState == Companion.STATE_DIVE || currentState == 4) {
                    queueCmd(Companion.STATE_SURFACE, 0)
                } else if (dir == 2) {
                    queueCmd(Companion.STATE_DIVE, 0)
                    queueCmd(Companion.STATE_SURFACE, 0)
                }
                queueCmd(Companion.STATE_SWIM, 140)
                queueCmd(Companion.STATE_IDLE, 500)
                queueCmd(Companion.STATE_COME_SHORE, 0)
            }
        }
        queueCmd(1, 2)
        queueCmd(18)
        queueCmd(500, 0)
        queueCmd(5, 0)
        // Ends the current state at once, so the rebuilt queue takes over immediately.
        startState(3)
    }

    companion object {
        /**
         * Every custom state is 2000 or above, which startState relies on to tell custom states
         * from base states.
         */
        private const val STATE_JUMP = 2000

        private const val STATE_SURFACE = 2001

        private const val STATE_IDLE = 2002

        private const val STATE_SWIM = 2003

        private const val STATE_DIVE = 2004

        private const val STATE_COME_SHORE = 2005

        private const val STATE_TRY_WATER = 2007

        private const val STATE_HOME_RUN_OUT = 2008

        private const val DUCK_SET_MODE_RUN = 2010

        private const val DUCK_SET_MODE_WALK = 2011

        private const val DUCK_SWIM = 2012

        private const val DUCK_SLIDE = 2013

        private const val DUCK_FLIP = 2014

        private const val DUCK_COME_SHORE = 2015

        private const val DUCK_SIT_BACK = 2016

        private const val DUCK_KRYA = 2017
    }
}
