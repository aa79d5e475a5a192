/*
 * Drives a pasture horse actor whose start type decides how it enters the landscape and what it
 * does next. doStart places the horse and queues its first commands, and buildScript keeps
 * queueing more. setState turns each command of 1000 or above into a track-0 animation, while
 * lower values go to the base walker. Every frame, update2 advances the current state and fires
 * tail and head overlay animations on tracks 1 and 2 through two IdleTimer entries. It also keeps
 * an optional cart or sleigh in step with the horse. The playAnimation override arms or stops
 * those timers whenever track 0 changes, and doFinish stops them and disposes the vehicle.
 */
package app.pasture

import app.actor.LandscapeSpineActor
import app.grandpa.SceneController
import core.AppEnvironment
import core.DebugFlags
import core.Logger
import core.StateUtil
import geom.Point2
import core.FloatRange
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import util.RandomUtils
import util.WeightedPicker
import scene.landscape.WalkerActor
import kotlin.random.Random
import kotlin.random.nextInt

/**
 * doStart handles start types 0 to 7 and throws for any other value.
 */
class PastureHorse(actor: LandscapeSpineActor, private val startType: Int) : WalkerActor("horse", actor) {
    /**
     * time is the millisecond timestamp when the overlay last started, and 0 means the timer is
     * not armed. delay is the extra wait in seconds, counted after the running overlay animation's
     * length.
     */
    class IdleTimer(var delay: Float, var time: Long)

    /**
     * Start types 6 and 7 use the longer idle node set below, and pass 32 instead of 22 to command
     * 14 when buildScript sends the horse away.
     */
    private val isAlternate = (startType == 6 || startType == 7)
    private var vehicle: LandscapeSpineActor? = null
    private val timers = arrayOf(IdleTimer(0f, 0), IdleTimer(0f, 0))
    /**
     * These are node indices used with pathProvider for idle spots. For types 0 and 1, doStart
     * picks one by entry side: with the five-entry set, dir = 1 gives idleIndices[3] = 1 and dir =
     * -1 gives idleIndices[1] = 0.
     */
    private val idleIndices = if (isAlternate) arrayOf(15, 29, 30, 31, 37, 38, 39) else arrayOf(5, 0, 23, 1, 21)
    /**
     * Entries 0 and 1 are the step walks that set the speed and arm the timers. Entry 2 is the
     * looping grass overlay for track 2, 3 is kicks and 4 is mane waving.
     */
    private val animNames = arrayOf("pasture/default_1_step", "pasture/default_2_step", "pasture/default_head_pinching_grass", "idle/kicks", "idle/waving_mane")

    /**
     * maxWalkSpeed set here also feeds currentSpeedFactor and becomes walkSpeed in doStart.
     */
    init {
        directionMode = 2
        speedScale = 1f
        maxWalkSpeed = 220f
        accel = 800f
        turnSpeed = 1f
        runSpeedZ = 1f
        randomPhase = 1f
        brakeFactor = 4f
    }

    /**
     * Queues seven rounds of step one and step two. Each step is followed by command 4 with a
     * random argument from 2000 up to but not including 10000, and the stop state 1005 comes last,
     * making 29 commands in all.
     */
    private fun walkPasture() {
        for (i in 0 until 7) {
            addCommand(1002, 0)               // walk1
            addCommand(4, random.nextInt(2000, 10000))
            addCommand(1003, 0)               // walk2
            addCommand(4, random.nextInt(2000, 10000))
        }
        addCommand(1005, 0)
    }

    private val grandpa: LandscapeSpineActor
        get() = landscapeModel.getGrandpa()

    private val grandpaSkeleton: SpineObject
        get() = landscapeModel.getGrandpa().spine


    /**
     * These names are used by the debug log in setState; unknown values fall through to the base
     * names.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            1000 -> "TURN"
            1002 -> "WALK_STEP1"
            1003 -> "WALK_STEP2"
            1005 -> "WALK_PASTURE_STOP"
            1006 -> "KICKS"
            1007 -> "WAVING"
            else -> super.getStateName(state)
        }
    }

    /**
     * Types 2 to 5 pull grandpa in a vehicle. In this mode buildScript queues nothing and the
     * track-2 head overlays play nothing.
     */
    private fun isGrandpaMode(): Boolean {
        return startType in 2..5
    }


    /**
     * States from 1000 up are stored in currentState and currentCmd, then start their animation.
     * The stored state is what update2 dispatches on from the next frame.
     */
    override fun setState(value: Int, arg: Int) {
        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===${actor.name}.setState(${getStateName(value)}, $arg)")
        if (value < 1000) {
            super.setState(value, arg)
            return
        }

        currentState = value
        currentCmd = arg

        val state = currentState
        when (state) {
            1002 -> {
                // doStart hides the horse with alpha 0, so each of these states makes it opaque
                // again.
                spine.alpha = 1f
                playAnimation(0, animNames[0], false)
                // This must run after playAnimation, because that call re-arms the timers through
                // updateTimers(0). Backdating the track-2 timer by one second with zero delay
                // makes the grass overlay fire on the next check whenever the current track-2
                // animation is absent or shorter than one second.
                resetTimer(2)
            }

            1003 -> {
                spine.alpha = 1f
                playAnimation(0, animNames[1], false)
            }

            1005 -> {
                // This plays on track 2, so the track-0 animation keeps running underneath.
                playAnimation(2, "idle/head_up", false)
            }

            1006 -> {
                spine.alpha = 1f
                playAnimation(0, animNames[3], false)
                // Adds arg further kick calls after the first. buildScript passes 1 to 3, so there
                // are 2 to 4 calls in total.
                for (i in 1..arg) {
                    playAnimation(0, animNames[3], false, true)
                }
            }

            1007 -> {
                spine.alpha = 1f
                playAnimation(0, animNames[4], false)
            }

            1000 -> {
                spine.alpha = 1f
                walkAnimSetup()
                playAnimation(0, "$moveModeName/turn", false)
            }
        }
    }

    /**
     * Speed follows the normalized progress of the track-0 animation, and is 0 when there is no
     * current entry or no animation name. For run/end at progress 0.5, the result is maxWalkSpeed,
     * 220.
     */
    override fun currentSpeedFactor(): Float {
        val current = spine.state.getCurrent(0)
        if (current != null) {
            val animName = current.animationName
            if (animName != null) {
                val time = current.trackTime / current.trackDuration
                if (animName == "run/end") {
                    // run/end keeps run speed for about the first 20.7 percent, walk speed until
                    // about 79.3 percent, and then stops.
                    if (time < 0.20731707f) {
                        return runSpeed
                    } else if (time < 0.79268295f) {
                        return maxWalkSpeed
                    }
                    return 0f
                } else if (animName in animNames.slice(0..1)) {
                    if (time < 0.8f) {
                        return maxWalkSpeed * 0.5f
                    }
                    return 0f
                }
                return super.currentSpeedFactor()
            }
        }

        return 0f
    }

    /**
     * index is the overlay track number, 1 or 2, and maps to timers[index - 1].
     */
    private fun resetTimer(index: Int) {
        timers[index - 1].time = AppEnvironment.currentTimeMs() - 1000
        timers[index - 1].delay = 0f
    }

    /**
     * Mode 0 arms timers that are not running. Mode 1 fades out both overlay tracks over 0.2 s and
     * disarms them. Mode 2 fires the timers whose wait is over.
     */
    private fun updateTimers(mode: Int) {
        when (mode) {
            0 -> {
                // A running timer is left alone, so arming it again while walking does not push
                // the overlay back. The tail delay lands on 8, 9, 10 or 11 because nextFloat stays
                // below 1. The head delay is 1 to 3 seconds.
                if (timers[0].time == 0L) {
                    timers[0].time = AppEnvironment.currentTimeMs()
                    // whole seconds within timeRange
                    timers[0].delay = timeRange.start + ((timeRange.endInclusive - timeRange.start) * random.nextFloat()).toInt()
                }

                if (timers[1].time == 0L) {
                    timers[1].time = AppEnvironment.currentTimeMs()
                    timers[1].delay = Random.nextFloat() * 2f + 1f
                }
            }

            1 -> {
                for ((i) in timers.indices.withIndex()) {
                    val track = i + 1
                    val timer = timers[i]
                    stopAnimation(track, 0.2f)
                    timer.time = 0L
                }
            }

            2 -> {
                val now = AppEnvironment.currentTimeMs()
                for ((i, timer) in timers.withIndex()) {
                    val track = i + 1
                    if (timer.time == 0L) {
                        continue
                    }

                    // The wait counts from the start timestamp and includes the current overlay's
                    // length. For example, a 2 s tail animation with delay 9 fires again 11 s
                    // after it started. With no entry, the length counts as 0.
                    val trackEntry = trackEntries[track]
                    val trackDuration = if (trackEntry == null) 0f else trackEntry.animationEnd - trackEntry.animationStart
                    if ((now - timer.time).toFloat() * 0.001f - trackDuration <= timer.delay) {
                        continue
                    }

                    when (track) {
                        1 -> {
                            // The weights sum to 9, so idle/tail and idle/tail_4 each come up a
                            // third of the time and the other three a ninth each.
                            val tail = arrayOf(
                                Pair(3f, "idle/tail"),
                                Pair(1f, "idle/tail_1"),
                                Pair(1f, "idle/tail_2"),
                                Pair(1f, "idle/tail_3"),
                                Pair(3f, "idle/tail_4")
                            )
                            playAnimation(track, WeightedPicker(tail).pick(), false, false)
                            timer.delay = timeRange.start + ((timeRange.endInclusive - timeRange.start) * random.nextFloat()).toInt()
                        }

                        2 -> {
                            if (!isGrandpaMode()) {
                                // The track-0 animation picks the overlay: running gets mane
                                // waving, stepping gets the looping grass animation, and anything
                                // else gets mane waving or neighing with equal chance.
                                val name = trackAnimations[0]
                                if (name == "run/default") {
                                    playAnimation(track, listOf(animNames[4]).random(Random), false, false)
                                } else if (name == animNames[0] || name == animNames[1]) {
                                    playAnimation(track, animNames[2], true, false)
                                } else {
                                    playAnimation(
                                        track,
                                        listOf(animNames[4], "idle/head_neighs").random(Random),
                                        false,
                                        false
                                    )
                                }
                            }
                            // The delay is reset even in grandpa mode, so the timer keeps cycling
                            // every 2 to 4 seconds without playing anything.
                            timer.delay = Random.nextFloat() * 2f + 2f

                        }

                        else -> {
                            continue
                        }
                    }
                    timer.time = AppEnvironment.currentTimeMs()
                }
            }
        }
    }

    /**
     * The first matching rule wins. For example, walk/default to walk/turn gets 0.2 rather than
     * the general 0.35 for moves into walk/turn further down.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") {
            return 0.2f
        }

        if (cur == "walk/default" && next == "walk/end") {
            return 0.1f
        }

        // Blends into or out of the grass animation take 0.8 s unless one of the walk/default
        // rules above already matched.
        if (cur == animNames[2] || next == animNames[2]) {
            return 0.8f
        }

        if (cur == "walk/default" && next.startsWith("idle/")) {
            return 0.25f
        }

        if (cur == "run/default" && next == "run/turn") {
            return 0.5f
        }

        if (cur == "run/default" && next == "run/end") {
            return 0.25f
        }

        if (cur == "run/end" && next == animNames[0]) {
            return 0.4f
        }

        if (next == animNames[0]) {
            return 0.2f
        }

        if (next == animNames[3]) {
            return 0.2f
        }

        if (next == "walk/turn") {
            return 0.35f
        }

        return super.getBlendDuration(cur, next)
    }


    /**
     * Compares the track-0 entry before and after the base call, so only a real change on track 0
     * re-arms or stops the overlay timers. Locomotion and stepping arm them; anything else, such
     * as kicks or turning, silences tracks 1 and 2.
     */
    override fun playAnimation(
        track: Int,
        name: String,
        loop: Boolean,
        immediately: Boolean,
        keepTrack: Boolean,
        baseSpeed: Float
    ): SpineTrackEntry? {
        val prevTrack0Entry = trackEntries[0]
        val result = super.playAnimation(track, name, loop, immediately, keepTrack, baseSpeed)
        if (track == 0 && prevTrack0Entry != trackEntries[0]) {
            if (trackAnimations[0] in listOf("walk/default", "run/default", "walk/stay", animNames[0], animNames[1])) {
                updateTimers(0)
            } else {
                updateTimers(1)
            }
        }

        return result
    }

    override fun buildScript() {
        if (isGrandpaMode()) {
            return
        }

        // Once elapsed time passes 120, the horse is sent off: it first turns if it faces
        // direction 1, then commands 9, 14 and 5 follow.
        if (elapsedTime > 120) {
            if (direction == 1) {
                addCommand(1000, 1)
            }

            addCommand(9, 0)
            if (isAlternate) {
                addCommand(14, 32)
            } else {
                addCommand(14, 22)
            }
            addCommand(5, 0)
        } else {
            // Weights 2, 1 and 1 give a half chance of moving to another idle spot, a quarter
            // chance of a pasture walk and a quarter chance of 1 to 3 kicks.
            when (WeightedPicker(arrayOf(Pair(2f, 0), Pair(1f, 1), Pair(1f, 2))).pick()) {
                0 -> {
                    val prev = pathProvider.findNearest(posWS, idleIndices.toSet())
                    var n: Int
                    // Redraws until the target differs from the nearest spot. Both index sets hold
                    // several distinct values, so the loop ends.
                    do {
                        n = idleIndices.random(Random)
                    } while (n == prev)
                    switchIdle(prev, n)
                    addCommand(7, 0)
                }

                1 -> {
                    walkPasture()
                }

                2 -> {
                    addCommand(1006, random.nextInt(1..3)) // kicks
                }
            }
        }
    }

    /**
     * The overlay tracks stop first. Then, if a vehicle exists, grandpa leaves riding mode, his
     * skeleton is detached from the vehicle slot, and the vehicle is disposed and cleared so
     * update2 stops moving it.
     */
    override fun doFinish() {
        super.doFinish()

        updateTimers(1)

        val otherVehicle = vehicle
        if (otherVehicle != null) {
            val grandpaController = grandpa.script as? SceneController
            grandpaController?.setRiding(false)
            otherVehicle.spine.removeSkeletonFromSlot("Grandpa")
            otherVehicle.dispose()
            vehicle = null
        }
    }

    /**
     * The horse starts invisible and gets its route and position by start type. Its commands are
     * queued before super.doStart, and loadVehicle runs last, after the direction is set.
     */
    override fun doStart() {
        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===${actor.name}.doStart($startType)")
        spine.alpha = 0f

        walkSpeed = maxWalkSpeed

        when (startType) {
            0, 1 -> {
                setRoute(landscapeModel.routeFactory().createRoute(landscapeModel.fieldNodes()))
                // Type 0 gives dir = 1 and enters from x 0. Type 1 gives dir = -1 and enters from
                // the view width.
                val dir = (1 - startType) * 2 - 1
                val pos = Point2((if (dir > 0) 0f else landscapeView.getWidth()), 0f)
                // Snaps Z to the ground projection plus targetPos.y, and screen X to the chosen
                // edge in container space.
                for (k in 0 until 5) {
                    var p = pathProvider.projectToGround(actor.worldPositionXZ)
                    actor.worldZ = p.y + targetPos.y
                    actor.screenX = container.globalToLocal(pos).x
                }

                // Pushes the horse 100 units against its heading; for example, dir = 1 gives
                // worldX - 100.
                actor.worldX -= 100f * dir
                setDirectionIndex(StateUtil.fromSign(dir))
                addCommand(9, 0)
                val idleIndex = if (dir > 0) idleIndices[idleIndices.size - 2] else idleIndices[1]
                addCommand(1, idleIndex)
                addCommand(7)
                addCommand(8)
            }

            // Types 2 and 4 enter from the left, facing direction index 2, and are routed to the
            // first field node. Types 3 and 5 mirror this from the right with opposite signs.
            2, 4 -> {
                setRoute(landscapeModel.routeFactory().createRoute(landscapeModel.fieldNodes()))
                val pos = Point2(0f, 0f)
                for (i in 0 until 5) {
                    var p = Point2(actor.worldX, actor.worldZ)
                    p = pathProvider.projectToGround(p)
                    actor.worldZ = p.y
                    actor.screenX = container.globalToLocal(pos).x
                }

                actor.worldX -= 80f
                setDirectionIndex(2)
                addRouteToNode(landscapeModel.fieldNodes().first())
                addCommand(12, 150)
                addCommand(11, 22)
                addCommand(5, 0)
            }

            3, 5 -> {
                setRoute(landscapeModel.routeFactory().createRoute(landscapeModel.fieldNodes()))
                val pos = Point2(landscapeView.getWidth(), 0f)
                for (i in 0 until 5) {
                    var p = Point2(actor.worldX, actor.worldZ)
                    p = pathProvider.projectToGround(p)
                    actor.worldZ = p.y
                    actor.screenX = container.globalToLocal(pos).x
                }

                actor.worldX += 80f
                setDirectionIndex(1)
                addRouteToNode(landscapeModel.fieldNodes().last())
                addCommand(12, -150)
                addCommand(11, 24)
                addCommand(5, 0)
            }

            // Uses a path-node route and puts the horse at the height of the last idle node. It
            // starts 100 units right of the right edge, but never left of node idleIndices[1], and
            // gets command 9 only with a one in ten chance.
            6 -> {
                setRoute(landscapeModel.routeFactory().createRoute(landscapeModel.pathNodes()))
                val pos = Point2(landscapeView.getWidth(), 0f)
                val left = pathProvider.getNode(idleIndices[1])
                val pos1 = left.position
                actor.worldZ = pathProvider.getNode(idleIndices.last()).position.y
                actor.screenX = container.globalToLocal(pos, pos).x

                actor.worldX += 100f
                actor.worldX = Math.max(actor.worldX, pos1.x)
                setDirectionIndex(1)
                if (random.nextInt(10) == 0) {
                    addCommand(9, 0)

                }

                addCommand(1, 43)
                addCommand(7, 0)
                addCommand(8, 0)
                addCommand(6, 0)
            }

            // Starts anywhere across the view width, faces a random direction and walks the
            // pasture at once.
            7 -> {
                setRoute(landscapeModel.routeFactory().createRoute(landscapeModel.pathNodes()))
                actor.worldZ = pathProvider.getNode(idleIndices.last()).position.y
                actor.screenX = RandomUtils.randomInRange(FloatRange(0f, landscapeView.getWidth()))
                setDirectionIndex(listOf(1, 2).random(Random))
                walkPasture()
            }

            else -> throw Exception("Unknown start type: $startType")
        }
        super.doStart()
        updateDirection()
        loadVehicle()
    }

    /**
     * Grass pinching is left out, so only the steps, kicks and mane waving join the base idle set.
     */
    override fun getIdleAnimNames(): Set<String> {
        return super.getIdleAnimNames() union listOf(animNames[0], animNames[1], animNames[3], animNames[4])
    }

    /**
     * dt is in seconds. Base states 1 and 4 run the overlay timers. The turn state brakes, and
     * once its animation ends or is missing, it flips the direction and enters base state 3.
     */
    override fun update2(elapsed: Long) {
        super.update2(elapsed)
        val dt = elapsed * 0.001f
        when (currentState) {
            1 -> updateTimers(2)
            1000 -> {
                applyForce(Point2(0f), 4f * 1f, dt)
                val trackEntry = trackEntries[0]
                if (trackEntry == null || trackEntry.isComplete == true) {
                    setDirectionIndex(StateUtil.opposite(direction))
                    updateDirection()
                    setState(3)
                }
            }

            4 -> {
                applyForce(Point2(0f), 3f * 2f, dt)
                updateTimers(2)
            }

            // Steps keep the overlays running. State 1005 and the kick and mane states only hand
            // control to stopAndSetState with their own first argument.
            1002, 1003 -> {
                stopAndSetState(0, dt)
                updateTimers(2)
            }

            1005 -> {
                stopAndSetState(2, dt)
            }

            1006, 1007 -> {
                stopAndSetState(0, dt)
            }
        }

        // The vehicle copies the horse's direction and position each frame, one unit lower in Z.
        vehicle?.direction = actor.direction
        vehicle?.worldX = actor.worldX
        vehicle?.worldY = actor.worldY
        vehicle?.worldZ = actor.worldZ - 1

        // Copying the track time keeps the vehicle's looping animation in phase with the horse's
        // track 0.
        vehicle?.spine?.let {
            val trackEntry = it.state.getCurrent(0)
            val mainTrackEntry = trackEntries[0]
            if (mainTrackEntry != null && trackEntry != null) {
                trackEntry.trackTime = mainTrackEntry.trackTime
            }
        }
    }

    companion object {
        private val timeRange = 8f..12f
    }

    private fun loadVehicle() {
        // The vehicle field gets the actor returned by loadSkeletonAtlas. Start types outside 2 to
        // 5 load no vehicle.
        when (startType) {
            in 2..3 -> {
                // Cart for start types 2 and 3, sleigh for 4 and 5; the loaded actor is
                // registered, parented to this horse and gets the grandpa skeleton in its slot.
                // The cast throws if the grandpa script is not a SceneController.
                vehicle = loadSkeletonAtlas("cart", "cart", "default", actor.scale) {
                    it.isVisible = true
                    landscapeModel.register(it)
                    // Each cart gets one of three skins at random.
                    it.spine.skeleton.setSkin(listOf("harvest", "haymaking", "pigs").random(Random))
                    it.spine.setAnimation(0, "default", true, false)

                    container.addChild(it)
                    val grandpaController = grandpa.script as SceneController
                    grandpaController.setRiding(true)
                    grandpaController.stopActions()
                    grandpaController.startAnimation("sleigh/idle")
                    // Grandpa rides in the vehicle's Grandpa slot, with the scale argument taken
                    // as grandpa's scale divided by the vehicle's. The sleigh below uses 0.75 of
                    // that, and -200 instead of -150.
                    it.spine.attachSkeletonToSlot(
                        "Grandpa",
                        "Grandpa",
                        0f,
                        -grandpa.scale / it.scale,
                        180f,
                        0f,
                        0f,
                        -150f,
                        -500f,
                        0f,
                        true,
                        grandpaSkeleton
                    )
                }
            }

            in 4..5 -> {
                // Same setup as the cart but without the skin choice; this callback also stores
                // the actor in vehicle itself.
                vehicle = loadSkeletonAtlas("sleigh", "sleigh", "default", actor.scale) {
                    it.isVisible = true
                    landscapeModel.register(it)
                    it.spine.setAnimation(0, "default", true, false)
                    container.addChild(it)
                    vehicle = it
                    val grandpaController = grandpa.script as SceneController
                    grandpaController.setRiding(true)
                    grandpaController.stopActions()
                    grandpaController.startAnimation("sleigh/idle")
                    it.spine.attachSkeletonToSlot(
                        "Grandpa",
                        "Grandpa",
                        0f,
                        -0.75f * grandpa.scale / it.scale,
                        180f,
                        0f,
                        0f,
                        -200f,
                        -500f,
                        0f,
                        true,
                        grandpaSkeleton
                    )
                }
            }
        }

    }
}
