/*
 * Drives one cow along the pasture route as a WalkerActor. doStart places it by start type,
 * buildScript queues its pasture or exit commands, and setState and update2 carry out the custom
 * states numbered 1000 and up. Apart from the main animation on track 0, two counters in steps
 * fire idle animations on tracks 1 and 2. playAnimation arms or clears these counters whenever the
 * track-0 entry changes, and update2 checks them each tick. Milk events from the landscape set
 * milking and replace the queued commands, and buildScript adds nothing more until the finish
 * event arrives.
 */
package app.village.pasture

import app.actor.LandscapeSpineActor
import core.AppEnvironment
import core.DebugFlags
import core.StateUtil
import core.Logger
import events.EventBus
import geom.Point2
import app.grandma.MilkCowState
import rs.lib.mp.event.EventListener
import rs.lib.mp.spine.SpineTrackEntry
import util.WeightedPicker
import scene.landscape.WalkerActor
import kotlin.random.Random

class PastureCow(actor: LandscapeSpineActor, startType: Int) :
    WalkerActor("cow", actor), EventListener<EventBus.Event> {
    /**
     * Holds the constructor's value, which init copies in; doStart reads it to choose the entry
     * path.
     */
    private var startType = 0

    /**
     * One idle counter: startedAt is the time it was armed in ms, where 0 means disarmed, and
     * delaySeconds is the wait before its animation plays.
     */
    class StepState(var delaySeconds: Float, var startedAt: Long)

    /**
     * Index 0 times the tail clips on track 1 and index 1 times the grass loop on track 2; the
     * track number is always index + 1.
     */
    private var steps = arrayOf(
        StepState(0f, 0L),
        StepState(0f, 0L)
    )

    /**
     * Set while a milk event is in force, so buildScript returns early and queues nothing after
     * the milk commands.
     */
    private var milking = false

    /**
     * Indices matter: 0 and 1 are the step clips, 2 is the grass loop, 4 is the stop clip, and 5
     * to 8 are the tail clips.
     */
    private val animations = arrayOf(
        "pasture/default_1_step", "pasture/default_2_step", "pasture/default_head_pinching_grass",
        "idle/head_moo", "idle/head_up",
        "idle/tail_1", "idle/tail_2", "idle/tail_3", "idle/tail_4"
    )

    /**
     * setState handles codes at or above 1000 itself and passes lower codes to WalkerActor.
     */
    companion object {
        const val WALK_TURN = 1000
        const val WALK_STATE1 = 1002
        const val WALK_STATE2 = 1003
        const val WALK_PASTURE_STOP = 1005
        const val WALK_SET_SLOW = 1006

        // Delay in seconds before the next tail animation
        private val delayRange = 8f..12f
    }

    init {
        directionMode = 2
        speedScale = 1f
        stepLength = 100f
        turnSpeed = 1.333f
        runSpeedZ = 1f
        randomPhase = 1f
        idleDelay = 4f

        // The route is built from the landscape's positions with 25 added at the end.
        setRoute(landscapeModel.routeFactory().createRoute(landscapeModel.positions + 25))

        this.startType = startType
    }

    /**
     * tag is 1-based. startedAt is backdated by 1 s with zero delay, so the counter fires on the
     * next updateState(2) as long as the clip on its track is shorter than 1 s.
     */
    private fun resetStep(tag: Int) {
        steps[tag - 1].startedAt = AppEnvironment.currentTimeMs() - 1000
        steps[tag - 1].delaySeconds = 0f
    }

    /**
     * Mode 0 arms each disarmed counter. Mode 1 stops tracks 1 and 2 with a 0.2 s mix and disarms
     * both. Mode 2 plays the animation of each armed counter whose delay has run out, then re-arms
     * it.
     */
    private fun updateState(tag: Int) {
        when (tag) {
            0 -> {
                if (steps[0].startedAt == 0L) {
                    steps[0].startedAt = AppEnvironment.currentTimeMs()
                    // The fraction is dropped, so the delay is 8, 9, 10 or 11 s; for example,
                    // nextFloat 0.6 gives 8 + 2 = 10.
                    steps[0].delaySeconds = delayRange.start +
                            ((delayRange.endInclusive - delayRange.start) * random.nextFloat()).toInt()
                }

                if (steps[1].startedAt == 0L) {
                    steps[1].startedAt = AppEnvironment.currentTimeMs()
                    steps[1].delaySeconds = 1f + Random.nextFloat() * 2f
                }
            }

            1 -> {
                // reset all
                for (tri in steps.indices) {
                    stopAnimation(1 + tri, 0.2f)
                    steps[tri].startedAt = 0L
                }
            }

            2 -> {
                // check counters and play animations when expired
                val now = AppEnvironment.currentTimeMs()
                for (tri in steps.indices) {
                    val checkTrack = 1 + tri
                    val step = steps[tri]

                    if (step.startedAt == 0L) {
                        continue
                    }

                    val trackEntry = trackEntries[checkTrack]

                    val animationDuration = if (trackEntry == null) {
                        0f
                    } else {
                        (trackEntry.animationEnd - trackEntry.animationStart)
                    }

                    // The length of the clip on the track is subtracted, so the delay counts from
                    // the end of the clip. If the counter was armed 10 s ago with a 2 s clip,
                    // elapsed is 8, which still waits when the delay is 9.
                    val elapsed = (now - step.startedAt) * 0.001f - animationDuration
                    if (elapsed <= step.delaySeconds) {
                        // wait more
                        continue
                    }

                    if (tri == 0) {
                        // Plays a random tail clip or walk/stay once on track 1, then re-arms with
                        // a new delay of 8 to 11 s.
                        playAnimation(
                            checkTrack,
                            listOf(
                                animations[5], animations[6],
                                animations[7], animations[8],
                                "walk/stay"
                            ).random(),
                            false, false
                        )

                        step.delaySeconds = delayRange.start +
                                ((delayRange.endInclusive - delayRange.start) * random.nextFloat()).toInt()
                        step.startedAt = AppEnvironment.currentTimeMs()
                    } else if (tri == 1) {
                        // The grass clip loops only while track 0 shows a step clip or walk/stay;
                        // the counter re-arms for 2 to 4 s either way.
                        if (trackAnimations[0] == animations[0] || trackAnimations[0] == animations[1] ||
                            trackAnimations[0] == "walk/stay"
                        ) {
                            playAnimation(
                                checkTrack,
                                animations[2],
                                true, false
                            )
                        }
                        step.delaySeconds = 2f + Random.nextFloat() * 2f
                        step.startedAt = AppEnvironment.currentTimeMs()
                    }
                }
            }
        }
    }

    /**
     * For codes of 1000 and up, the delay argument is stored as currentCmd and is not used as a
     * delay.
     */
    override fun setState(state: Int, delay: Int) {
        if (DebugFlags.isDebug && isLogEnabled) {
            Logger.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + delay + ")")
        }

        if (state < 1000) {
            super.setState(state, delay)
        } else {
            currentState = state
            currentCmd = delay
            when (currentState) {
                WALK_TURN -> {
                    // Undoes the zero alpha that doStart sets.
                    spine.alpha = 1f
                    walkAnimSetup()
                    playAnimation(0, moveModeName + "/turn", false)
                }

                WALK_STATE1 -> {
                    playAnimation(0, animations[0], false)
                    // Makes the track 2 counter fire almost at once; see resetStep.
                    resetStep(2)
                }

                WALK_STATE2 -> {
                    playAnimation(0, animations[1], false)
                }

                WALK_PASTURE_STOP -> {
                    playAnimation(2, animations[4], false)
                }

                WALK_SET_SLOW -> {
                    // If walk/default is already playing, its time scale is reset to timeScale *
                    // speedS at once, and then the one-argument setState moves the cow to state 3.
                    walkSpeedFactor = 0.6f
                    if (trackAnimations[0] == "walk/default") {
                        trackEntries[0]?.timeScale = timeScale * speedS
                    }
                    setState(3)
                }
            }
        }
    }

    /**
     * For the two step clips, the cow moves at half of speedBase during the first 80% of the clip
     * and stands still for the rest. For example, at trackTime 0.9 of a 1.2 s clip the ratio is
     * 0.75, so it still moves. Other clips use WalkerActor's factor, and an empty track 0 or an
     * unnamed clip gives 0.
     */
    override fun currentSpeedFactor(): Float {
        var speed = 0f
        val entry = spine.state.getCurrent(0)
        if (entry != null) {
            val animationName = entry.animationName
            if (animationName != null) {
                val totalTime = (entry.trackTime / entry.trackDuration)

                val check = setOf(animations[0], animations[1]).contains(animationName)
                if (check) {
                    if (totalTime < 0.8f) {
                        speed = speedBase * 0.5f
                    }
                } else {
                    speed = super.currentSpeedFactor()
                }
            }
        }
        return speed
    }

    override fun playAnimation(
        tag: Int, name: String, isLoop: Boolean,
        start: Boolean, force: Boolean, defaultMix: Float
    ): SpineTrackEntry? {
        // The track-0 entry is taken before the call, so a change can be found by identity
        // afterwards.
        val curEnt = trackEntries[0]
        val result = super.playAnimation(tag, name, isLoop, start, force, defaultMix)

        // Only a new track-0 entry matters: walk/default, walk/stay or a step clip arms the idle
        // counters, and any other clip stops and disarms them.
        if (tag == 0 && curEnt != trackEntries[0]) {
            val check = setOf(
                "walk/default",
                "walk/stay",
                animations[0],
                animations[1]
            ).contains(trackAnimations[0])

            if (check) {
                updateState(0)
            } else {
                updateState(1)
            }
        }
        return result
    }

    /**
     * The first matching rule wins, so walk/default to walk/turn gets 0.2 s and not the 0.35 s of
     * the later walk/turn rule. Any change into or out of the grass loop gets 0.8 s unless an
     * earlier rule matched.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        return if (cur == "walk/default" && next == "walk/turn") {
            0.2f
        } else if (cur == "walk/default" && next == "walk/end") {
            0.1f
        } else if (cur == animations[2] || next == animations[2]) {
            0.8f
        } else if (cur == "walk/default" && next.startsWith("idle/")) {
            0.25f
        } else if (next == animations[0]) {
            0.2f
        } else if (next == "walk/turn") {
            0.35f
        } else {
            super.getBlendDuration(cur, next)
        }
    }

    override fun buildScript() {
        if (milking) {
            return
        }

        // After more than 180 s, the cow turns if direction is 1, then queues command 14 with 32
        // and then command 5 in place of any pasture activity.
        if (elapsedTime > 180f) {
            if (direction == 1) {
                addCommand(WALK_TURN, 1)
            }
            addCommand(14, 32)
            addCommand(5)
            return
        }

        // Weights 2 and 1 give choice 0 about two thirds of the time and choice 1 about one third.
        val rand = WeightedPicker(
            arrayOf(2f to 0, 1f to 1)
        ).pick()
        if (rand == 0) {
            // Choice 0 starts from the position nearest the cow and keeps drawing random positions
            // until one differs from it.
            val from = pathProvider.findNearest(
                posWS,
                landscapeModel.positions.toSet()
            )
            var to = from
            while (to == from) {
                to = landscapeModel.positions.random()
            }
            switchIdle(from, to)
            addCommand(7)
        } else if (rand == 1) {
            // Choice 1 alternates the two step states seven times, each followed by command 4 with
            // a random value from 2000 to 9999, and ends with the pasture stop state.
            repeat(7) {
                addCommand(WALK_STATE1)
                addCommand(4, random.nextInt(2000, 10000))

                addCommand(WALK_STATE2)
                addCommand(4, random.nextInt(2000, 10000))
            }

            addCommand(WALK_PASTURE_STOP)
        }
    }


    override fun getStateName(state: Int): String {
        return when (state) {
            WALK_TURN -> "TURN"
            WALK_STATE1 -> "WALK_STEP1"
            WALK_STATE2 -> "WALK_STEP2"
            WALK_PASTURE_STOP -> "WALK_PASTURE_STOP"
            WALK_SET_SLOW -> "SET_SLOW_WALK"
            else -> super.getStateName(state)
        }
    }

    /**
     * Unsubscribes first, and disarms the idle counters after WalkerActor's finish, which stops
     * tracks 1 and 2.
     */
    override fun doFinish() {
        landscapeView.removeListener(this)
        super.doFinish()
        updateState(1)
    }

    override fun doStart() {
        // Starts hidden; WALK_TURN sets alpha back to 1.
        spine.alpha = 0f

        accel = speedBase

        when (startType) {
            0 -> {
                val endPos = Point2(landscapeView.getWidth(), 0f)
                actor.worldZ = pathProvider.getNode(landscapeModel.positions.last()).position.y
                // Type 0 enters at the stage's right edge on the last position's depth. It walks
                // toward the last position whose node lies left of the actor, or 39 if there is
                // none.
                actor.screenX = container.globalToLocal(endPos, endPos).x

                var nextPos = 39
                for (r in landscapeModel.positions) {
                    val check = pathProvider.getNode(r).position.x >= actor.worldX
                    if (check) {
                        break
                    }
                    nextPos = r
                }
                // This shift comes after the scan, so the target is chosen from the edge position
                // before the cow moves 100 further off stage.
                actor.worldX += 100f

                setDirectionIndex(1)
                updateDirection()
                addCommand(1, nextPos)

                addCommand(WALK_SET_SLOW)
            }

            1 -> {
                actor.worldZ = pathProvider.getNode(landscapeModel.positions.last()).position.y
                actor.screenX = container.globalToLocal(Point2(0f, 0f)).x

                // The scan runs from the end, so nextPos becomes the first position, in list
                // order, of the trailing run whose nodes lie right of the cow. It stays 31 if the
                // last node is already at or left of the cow.
                var nextPos = 31

                for (r in landscapeModel.positions.reversed()) {
                    val check = pathProvider.getNode(r).position.x <= actor.worldX
                    if (check) {
                        break
                    }
                    nextPos = r
                }
                // Type 1 mirrors type 0: the cow starts at the left edge, moves 100 further off
                // stage and faces direction 2.
                actor.worldX -= 100f

                setDirectionIndex(2)
                updateDirection()
                addCommand(1, nextPos)

                addCommand(WALK_SET_SLOW)
            }

            2 -> {
                // Type 2 starts 150 left of node 11 and queues command 15 with 42.
                actor.worldPositionXZ = pathProvider.getNode(11).position
                actor.worldX -= 150f

                setDirectionIndex(2)
                updateDirection()
                addCommand(15, 42)

                addCommand(WALK_SET_SLOW)
            }

            else -> {
                // Any type other than 0, 1 or 2 throws here, before WalkerActor's start runs.
                throw Exception("Unknown start type: $startType")
            }
        }

        super.doStart()

        updateDirection()

        // The cow subscribes after start, and doFinish removes the same listener.
        landscapeView.addListener("cow_init_milk", this)
        landscapeView.addListener("cow_finish_milk", this)
    }

    override fun update2(delta: Long) {
        super.update2(delta)

        // States 1, 11 and 19 only tick the idle counters. State 4 and WALK_TURN also call
        // applyForce with Point2(0f) and a strength of 6 or 4. A turn ends when its track-0 clip
        // is missing or complete: the direction flips and state 3 follows.
        val dt = delta * 0.001f
        val state = currentState
        if (state == 1 || state == 11 ||
            state == 19
        ) {
            updateState(2)
            return
        } else if (state == 4) {
            val targetPos = Point2(0f)
            applyForce(targetPos, 6f, dt)
            updateState(2)
            return
        } else if (state == WALK_TURN) {
            applyForce(Point2(0f), 4f, dt)
            val entry = trackEntries[0]
            if (entry == null || entry.isComplete) {
                setDirectionIndex(StateUtil.opposite(direction))
                updateDirection()
                setState(3)
            }
            return
        }
        // Because of the returns above, only the pasture stop state and the step states reach this
        // point.
        if (state == WALK_PASTURE_STOP) {
            stopAndSetState(2, dt)
        } else if (
            state == WALK_STATE1 ||
            state == WALK_STATE2
        ) {
            stopAndSetState(0, dt)
            updateState(2)
        }
    }

    override fun onEvent(event: EventBus.Event) {
        if (isLogEnabled) {
            Logger.info("===" + actor.name + ".onEvent(" + event.name + ")")
        }

        // cow_init_milk reads bit 0 of the event value and takes the MilkCowState source, then
        // clears the queued commands before it queues new ones.
        if (event.name == "cow_init_milk") {
            val info = event.value.toUInt()
            val state = event.source as MilkCowState
            milking = true

            removeCmd()

            val check = (info and 1u) != 0u
            // When bit 0 is set, the cow is placed at once at the pose node plus the bucket
            // offset, faces direction 2 and gets command 19 with 1.
            if (check) {
                actor.worldPositionXZ = (
                    pathProvider.getNode(state.getPose())
                        .position.add(state.currentBucketOffset())
                )
                onAttachEffect()

                setDirectionIndex(2)
                updateDirection()
                addCommand(19, 1)

                setState(3)
            } else {
                // Poses 25 and 42 shift the bucket offset by +60 in x and other poses by -60. For
                // example, offset x 30 gives 90 at pose 42 and -30 at any other pose.
                val deltaX = when (state.getPose()) {
                    25, 42 -> 60f
                    else -> -60f
                }

                addCommand(12, (state.currentBucketOffset().x + deltaX).toInt())
                addCommand(13, state.currentBucketOffset().y.toInt())

                // Pose 25 first moves the cow to node 11 offset by (-190, -100) and then uses
                // command 11. Other poses use command 15 from the current position and make no
                // setState call.
                if (state.getPose() == 25) {
                    actor.worldPositionXZ = (
                        pathProvider.getNode(11)
                            .position.add(Point2(-190f, -100f))
                    )
                    setDirectionIndex(2)
                    updateDirection()
                    addCommand(11, state.getPose())

                    addCommand(7)
                    addCommand(19, 1)
                    setState(3)
                } else {
                    addCommand(15, state.getPose())
                    addCommand(7)
                    addCommand(19, 1)
                }
            }
        } else if (event.name == "cow_finish_milk") {
            // Clearing milking lets buildScript add commands again; the cow then gets command 4
            // with 1500 and command 1 with 31.
            milking = false
            removeCmd()

            addCommand(4, 1500)
            addCommand(1, 31)
            setState(3)
        }
    }

    /**
     * The two step clips also count as idle animations.
     */
    override fun getIdleAnimNames(): Set<String> {
        return super.getIdleAnimNames() +
                setOf(animations[0], animations[1])
    }
}
