package scene.landscape

import app.actor.LandscapeSpineActor
import core.Logger
import core.StateUtil
import geom.Point2
import geom.Transform
import landscape.Landscape
import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.Container
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * A figure of the village that walks between the waypoints and plays its Spine animations: the
 * script of its [actor], run by the actor's controller.
 *
 * It works through a queue of commands, each a state with an argument. State 3 takes the next
 * command; when the queue is empty it asks [buildScript] (or a callback set with [setCallback]) for
 * more. The states below 500 are the walker's own:
 * 1 n walk to node n, 3 take the next command, 4 ms wait, 5 finish, 6 start walking, 7 stop,
 * 8 walk mode, 9 run mode, 11 n walk to node n moved by the offset of 12 (x) and 13 (depth),
 * 14 n go along the route to node n, 15 n the same with the offset at its end, 17 v turning off
 * (1) or on (0) while walking, 18 stand at once, 19 v stand (v = 1: until new commands come),
 * 20 end a pairing with the walkers of [approachList], 21 wait for them, 22 n come back to node n.
 * Subclasses add their states from 500 on; [getStateName] names them.
 *
 * [startMode] is the way the walker starts, as its subclass reads it. Direction 1 faces left, 2 right. Speeds are in world units a second, times in milliseconds unless
 * named in seconds.
 */
abstract class WalkerActor(val id: String, override val actor: LandscapeSpineActor, var startMode: Int = 0) : Actor2dScript(actor) {
    enum class FlipMode { BY_SCALE, BY_ANIMATION }

    enum class MoveMode { INERTIA, NO_INERTIA }

    /** An object held in a slot of the skeleton. */
    class Att(
        var slot: String, var bone: String, var mass: Float, var scale: Float, var angBias: Float,
        var sx: Float, var sy: Float, var x: Float, var y: Float, var mixDuration: Float,
        var discardSlot: Boolean, var obj: SpineObject?,
    )

    /**
     * [origin] is the callback that was running when the command was queued, so [hasCmdOfFunc] can
     * tell its commands apart.
     */
    private class Cmd(val state: Int, val arg: Int, val origin: Any?)

    /** A walker named [name] this one looks out for within [distance]; [cachedActor] is it, once near. */
    class ApproachData(val name: String, val distance: Float = 100f) {
        var cachedActor: Actor2d? = null

        /**
         * The property's getter would already be getCachedActor() on the JVM, so this function
         * takes another JVM name.
         */
        @JvmName("cachedActorOf")
        fun getCachedActor(): Actor2d? = cachedActor
    }

    private val approachers = ArrayList<ApproachData>()

    /** The actors the walker does not look out for. */
    private val ignoredActors = ArrayList<Actor2d?>()

    /**
     * Taken from the front by [think]; [pushCommand] puts commands ahead of those already queued.
     */
    private val commands = ArrayDeque<Cmd>()
    private var callback: ((WalkerActor) -> Unit)? = null
    private var origin: Any? = null
    private var currentOrigin: Any? = null
    private var settingFlag = false
    /**
     * With [settingFlag], this keeps [buildScript] to a single call.
     */
    private var programBuilt = false
    private var syncCount = 0
    /**
     * Seconds left before an empty queue asks for a program again; counted down in [doTick].
     */
    private var idleWait = 0f
    private var walkTarget: Point2? = null
    private var turnLocked = false
    private var runningFlag = true
    /**
     * Set by states 12 and 13 and cleared once an offset walk has started, so the offset applies
     * to one walk only.
     */
    private val offsetPoint = Point2()

    /** The walkers this one keeps pace with in a pairing. */
    val approachList = ArrayList<WalkerActor>()

    /** The commands taken from the queue, as "NAME arg", the latest last. */
    val commandTrace = ArrayList<String>()

    /** Clips played in step: the second (a prop's or the house's) follows the time of the first. */
    val traceList = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    /** The state the walker is in, and its argument. */
    var currentState = 0
    /**
     * The argument of [currentState]; a walk that must wait for a turn is queued again with it.
     */
    var currentCmd = 0

    /** Milliseconds left in a timed state. */
    var stateTimer = 0L

    /** Seconds since the walker started. */
    var elapsedTime = 0f
        private set

    /**
     * Each walker draws from its own sequence, so walkers do not pick the same nodes or phases.
     */
    val random: Random = Random(Random.nextLong())
    var isLogEnabled = false

    // Animation.
    val trackAnimations = Array(TRACK_COUNT) { "" }
    val trackEntries = arrayOfNulls<SpineTrackEntry>(TRACK_COUNT)

    /** "walk" or "run": the family of the locomotion clips played. */
    var moveModeName = "walk"
    var isBlendDisabled = false
    var isSwapping = false
    private var timeScaleValue = 1f

    /** The pace of the walker's clips, as [getTimeScale] gives it. */
    @get:JvmName("timeScaleProperty")
    var timeScale: Float
        get() = getTimeScale()
        set(value) {
            // Stored only. The getter goes through [getTimeScale], so an override of it wins over
            // the value set.
            timeScaleValue = value
        }
    var flipMode = FlipMode.BY_SCALE
    var moveMode = MoveMode.INERTIA

    /** 2: turns by the walker's turn state, 1000, with the facing to take as its argument. */
    var directionMode = 1

    // Movement.
    var velocity = Transform()
    var walkSpeed = 60f
    var maxWalkSpeed = 60f

    /** The run pace; unset, it is [walkSpeed] times [runSpeedFactor]. */
    var runSpeed = Float.NaN
        get() = if (field.isNaN()) walkSpeed * runSpeedFactor else field
    var runSpeedFactor = 2f
    var speedScale = 1f
    var walkSpeedFactor = 1f

    /** The speed change a second; 0 lets the velocity follow at the rate [inertiaDelay]. */
    var accel = 0f

    /** How fast, a second, the velocity follows the pace when there is no [accel]. */
    var inertiaDelay = 10f
    var brakeFactor = 4f
    var turnSpeed = 1f
    var walkSpeedZ = 1f
    var runSpeedZ = 1f

    /** The distance of one walk cycle; set, it sets the pace of the walk clip. */
    var stepLength = 0f
    var walkAnimScale = 1f
    var runAnimScale = 1f
    var scale = 1f
    var anchorY = 0f

    /** The share of a looping clip's length its start may be moved by, so walkers are not in step. */
    var randomPhase = 0f

    /** Seconds the walker stands when it has nothing to do before it thinks again. */
    var idleDelay = 0f

    /** The facing the walker has before anything turns it. */
    var initialDirection = 2
        set(value) {
            field = value
            // The current facing follows, so a walker that is set up this way starts facing it.
            direction = value
        }

    /** The speed the walker goes at now. */
    var targetSpeed = 0f
        private set

    /** The facing: 1 left, 2 right. */
    var direction = 2
        private set

    /** The nodes the walker's walks along a route go through. */
    var route: List<Int> = emptyList()
        private set

    val attachments = LinkedHashMap<String, Att>()

    val spine: SpineObject
        get() = actor.spine

    val landscapeView: LandscapeView
        get() = actor.landscapeView

    val landscape: Landscape
        get() = actor.landscape

    /** The village the walker lives in. */
    val landscapeModel: VillageLifePart
        get() = checkNotNull(VillageLifePart.find(landscapeView)) { "No village life in the view" }

    val pathProvider: VillagePaths
        get() = landscapeModel.paths

    /** The container the actor is drawn in, or the view's root while it is in none. */
    val container: Container
        get() = actor.parent ?: landscapeView.root

    /** The actor's place on the ground. */
    val posWS: Point2
        get() = Point2(actor.worldX, actor.worldZ)

    /** Where the walker walks to, the offset of commands 12 and 13 included. */
    val targetPos: Point2
        get() = walkTarget?.let { Point2(it.x, it.y) } ?: Point2(offsetPoint.x, offsetPoint.y)

    /** The pace of the mode walked in. */
    val speedBase: Float
        get() = (if (moveModeName == "run") runSpeed else walkSpeed) * scale

    /** The factor the paces are taken by. */
    val speedS: Float
        get() = speedScale * (if (moveModeName == "walk") walkSpeedFactor else 1f)

    /** How far track 0's clip has played, 0 to 1. */
    val progress: Float
        get() = trackEntries[0]?.let { if (it.trackDuration > 0f) (it.trackTime / it.trackDuration).coerceIn(0f, 1f) else 1f } ?: 1f

    // The queue.

    /** Adds a command at the end of the queue. */
    fun addCommand(state: Int, arg: Int = 0) {
        // Commands added inside a [setCallback] callback carry that callback as their origin.
        commands.addLast(Cmd(state, arg, origin))
    }

    /** Puts a command in front of the queue. */
    fun pushCommand(state: Int, arg: Int = 0) {
        commands.addFirst(Cmd(state, arg, origin))
    }

    /** Empties the queue; a pairing started with it ends. */
    fun removeCmd() {
        commands.clear()
        // Nothing queued or running belongs to a callback any more, and the pairing count starts
        // again.
        currentOrigin = null
        syncCount = 0
    }

    /** Drops the queued commands [predicate] picks, as (state, argument). */
    fun removeCmd(predicate: (Pair<Int, Int>) -> Boolean) {
        commands.removeAll { predicate(Pair(it.state, it.arg)) }
    }

    /** True when the start flag [bit] of [startMode] is set: 1 starts in place, shown. */
    fun hasFlagBit(bit: Int): Boolean = startMode and bit != 0

    /** True when a walk command can go to [node]. */
    fun hasCmd(node: Int): Boolean = pathProvider.hasNode(node)

    /**
     * Only the states are matched, not their arguments; an empty list gives true.
     */
    fun hasAllCmdIds(ids: List<Int>): Boolean = ids.all { id -> commands.any { it.state == id } }

    fun hasStep(predicate: (Pair<Int, Int>) -> Boolean): Boolean = commands.any { predicate(Pair(it.state, it.arg)) }

    /** True while commands queued by [f], a callback of [setCallback], are in the queue or running. */
    fun hasCmdOfFunc(f: Any): Boolean = currentOrigin == f || commands.any { it.origin == f }

    /** The next time the queue runs empty, [f] fills it in place of [buildScript]. */
    fun setCallback(f: (WalkerActor) -> Unit) {
        callback = f
    }

    /**
     * A set program: [buildScript] fills the queue once, and the walker finishes when the queue
     * runs empty.
     */
    fun setSettingFlag(value: Boolean) {
        settingFlag = value
    }

    /**
     * Queues the action [id]: 1 a walk to a node near by, 5 leaving by the nearest exit, 8 or 9 walk
     * or run mode, 18 standing still. Returns 0 for an action the walker does not know.
     */
    open fun tryAddAction(id: Int): Int {
        when (id) {
            1 -> {
                // Nodes between 40 and 250 units away whose x is within half the view's width of
                // 0.
                val near = (0 until pathProvider.size).filter {
                    val d = pathProvider.getNode(it).position.sub(posWS).length()
                    d in 40f..250f && abs(pathProvider.getNode(it).position.x) < landscapeView.getWidth() / 2
                }
                if (near.isEmpty()) return 0
                addCommand(1, near.random(random))
            }
            5 -> {
                val exit = pathProvider.findNearest(posWS, landscapeModel.nearExits.toSet())
                if (exit < 0) return 0
                addCommand(1, exit)
                // Queued after the walk, so the walker finishes on reaching the exit.
                addCommand(5)
            }
            8, 9, 18 -> addCommand(id)
            else -> return 0
        }
        return 1
    }

    // States.

    open fun getStateName(state: Int): String = when (state) {
        0 -> "NONE"
        1 -> "WALK"
        3 -> "THINK"
        4 -> "WAIT"
        5 -> "FINISH"
        6 -> "START_WALK"
        7 -> "STOP"
        8 -> "WALK_MODE"
        9 -> "RUN_MODE"
        11 -> "WALK_OFFSET"
        12 -> "OFFSET_X"
        13 -> "OFFSET_Z"
        14 -> "ROUTE"
        15 -> "ROUTE_OFFSET"
        17 -> "TURN_LOCK"
        18 -> "STAND"
        19 -> "STAY"
        20 -> "PAIR_END"
        21 -> "PAIR_SYNC"
        22 -> "COME_BACK"
        else -> "STATE_$state"
    }

    /** Enters [state] with [arg], the next command of the queue; scenes with their own states override it. */
    open fun startState(state: Int, arg: Int = 0) = setState(state, arg)

    /** The state that turns the walker to the facing given as its argument (0 left, 1 right). */
    protected open fun getTurnState(): Int = 1000

    /** Enters [state] with [arg]; the base states are handled here. */
    open fun setState(state: Int, arg: Int = 0) {
        // Set before the state is handled, so [startWalk] can queue the same command again when a
        // turn must come first.
        currentState = state
        currentCmd = arg
        if (isLogEnabled) Logger.info("===${actor.name}.setState(${getStateName(state)}, $arg)")
        when (state) {
            1, 22 -> startWalk(pathProvider.getNode(arg).position)
            3 -> think()
            4 -> {
                stateTimer = arg.toLong()
                // Waiting stands the walker only if it was walking; another clip keeps playing.
                if (isLocomotion(trackAnimations[0])) playAnimation(0, "walk/stay", true)
            }
            5 -> finish()
            6 -> {
                spine.alpha = 1f
                playAnimation(0, "$moveModeName/start", false)
            }
            7 -> {
                spine.alpha = 1f
                playAnimation(0, "$moveModeName/end", false)
                // Appended, so the stand loop follows the end clip.
                playAnimation(0, "walk/stay", true, true)
            }
            8 -> {
                walkAnimSetup()
                // Modes take effect at once and the next command is taken in the same call, with
                // no tick between.
                setState(3)
            }
            9 -> {
                runRunMode()
                setState(3)
            }
            11 -> {
                val p = pathProvider.getNode(arg).position
                // When a turn comes first, the offset is kept for the walk that is queued again.
                if (startWalk(Point2(p.x + offsetPoint.x, p.y + offsetPoint.y))) {
                    offsetPoint.x = 0f
                    offsetPoint.y = 0f
                }
            }
            12 -> {
                offsetPoint.x = arg.toFloat()
                setState(3)
            }
            13 -> {
                offsetPoint.y = arg.toFloat()
                setState(3)
            }
            14, 15 -> {
                val nodes = pathProvider.routeTo(route, posWS, arg)
                // Pushed from the last node back, so the walks run in route order. For [4,7,2] and
                // state 15 the queue starts with 1 4, 1 7, 11 2.
                for ((i, node) in nodes.withIndex().reversed()) {
                    pushCommand(if (state == 15 && i == nodes.size - 1) 11 else 1, node)
                }
                setState(3)
            }
            17 -> {
                // A non-zero argument locks the facing during walks.
                turnLocked = arg != 0
                setState(3)
            }
            18 -> {
                // The walker stops dead; there is no braking.
                velocity = Transform()
                setState(3)
            }
            19 -> {
                if (isLocomotion(trackAnimations[0])) playAnimation(0, "walk/stay", true)
                // With a non-zero argument the walker stays in 19, where [update2] only brakes it.
                if (arg == 0) setState(3)
            }
            20, 21 -> {
                // Counts the pairing points reached; partners are waited for until their count has
                // caught up.
                syncCount++
                updatePairing()
            }
        }
    }

    /**
     * Runs again through [setState] for every state that takes the next command at once, so a
     * chain of such commands runs in one call.
     */
    private fun think() {
        val next = commands.removeFirstOrNull()
        if (next != null) {
            currentOrigin = next.origin
            commandTrace.add(getStateName(next.state) + " " + next.arg)
            // The trace keeps the latest 100 commands.
            if (commandTrace.size > TRACE_SIZE) commandTrace.removeAt(0)
            startState(next.state, next.arg)
            return
        }
        currentOrigin = null
        // While idling, an empty queue asks for nothing.
        if (idleWait > 0f) return
        val f = callback
        if (f != null) {
            // Cleared before the call, so the callback runs once; commands it queues are stamped
            // with it.
            callback = null
            origin = f
            f(this)
            origin = null
        } else if (!settingFlag || !programBuilt) {
            programBuilt = true
            buildScript()
        }
        if (commands.isEmpty()) {
            // With idleDelay 0 the queue is asked again on the next tick.
            if (settingFlag) finish() else idleWait = idleDelay
            return
        }
        // Takes the first of the commands just queued.
        think()
    }

    private fun updatePairing() {
        // With no partners, or with partners that have stopped running, the walker goes on at
        // once.
        val ready = approachList.all { it.syncCount >= syncCount || !it.isRunning }
        if (!ready) return
        if (currentState == 20) {
            approachList.clear()
            // Only state 20 ends the pairing; 21 just waits.
            syncCount = 0
        }
        setState(3)
    }

    /** Looks out for [data]'s walker; [onDirectionChanged] is told when it comes within reach. */
    fun addApproacher(data: ApproachData) {
        approachers.add(data)
    }

    fun getIgnoredActors(): MutableList<Actor2d?> = ignoredActors

    /** The walker of [data] came within its distance: [ApproachData.cachedActor] is it. */
    protected open fun onDirectionChanged(data: ApproachData) {
    }

    private fun updateApproachers() {
        for (data in approachers) {
            // The first child of that name counts; one that is not an Actor2d is passed over.
            val other = container.children.firstOrNull { it.name == data.name } as? Actor2d ?: continue
            // Only the distance across counts, not the depth.
            val near = abs(other.worldX - actor.worldX) < data.distance && other !in ignoredActors
            // The callback runs only when the other walker comes near; leaving only clears
            // [ApproachData.cachedActor].
            if (near == (data.cachedActor != null)) continue
            data.cachedActor = if (near) other else null
            if (near) onDirectionChanged(data)
        }
    }

    /** Fills the empty queue with what the walker does next. */
    protected open fun buildScript() {
    }

    // Lifecycle.

    override fun doStart() {
        elapsedTime = 0f
        // Reset before the props load and the actor is placed, so nothing of an earlier run moves
        // it.
        reset()
        initActor()
        positionAtStart()
        // Facing set without swapping clips, as none play yet.
        updateDirection(false)
        // Last, so the first program starts from a placed and turned actor.
        setState(3)
    }

    override fun doFinish() {
        reset()
    }

    /** Puts the walker at rest: no motion, no pairing. */
    protected open fun reset() {
        velocity = Transform()
        walkTarget = null
        approachList.clear()
        syncCount = 0
    }

    /** The pace of the walker's clips; a walker may have its own. */
    open fun getTimeScale(): Float = timeScaleValue

    /** Loads the props the walker plays with, once it starts. */
    open fun initActor() {
    }

    /** Places the actor where the walker starts. */
    protected open fun positionAtStart() {
    }

    /** Shows the walker at once where it was put, standing. */
    fun onAttachEffect() {
        spine.alpha = 1f
        actor.isVisible = true
        resetPosition()
    }

    /** Forgets the walk under way and the speed, after the actor was moved. */
    fun resetPosition() {
        walkTarget = null
        velocity = Transform()
    }

    override fun doTick(deltaMs: Long) {
        elapsedTime += deltaMs / 1000f
        if (idleWait > 0f) idleWait -= deltaMs / 1000f
        update2(deltaMs)
        updateApproachers()
    }

    /** Advances the walker by [dt] milliseconds; subclasses advance their own states after this. */
    protected open fun update2(dt: Long) {
        // Movement takes at most 0.1 s a tick, so a stalled frame does not throw the walker far.
        // Timers still use the full [dt].
        val dtS = min(dt / 1000f, 0.1f)
        // Followers are set to their lead's time every tick before anything moves.
        for ((lead, follower) in traceList) follower.trackTime = lead.trackTime
        when (currentState) {
            1, 11, 22 -> updateWalk(dtS)
            3 -> {
                applyForce(Point2(), brakeFactor, dtS)
                if (idleWait <= 0f) think()
            }
            4 -> {
                applyForce(Point2(), brakeFactor, dtS)
                stateTimer -= dt
                if (stateTimer <= 0) setState(3)
            }
            // Moves in its facing while the start clip plays, then takes the next command.
            6 -> stopAndSetState(0, dtS)
            7 -> {
                applyForce(Point2(), brakeFactor, dtS)
                if (trackEntries[0]?.animationName != "$moveModeName/end" || progress >= 1f) setState(3)
            }
            19 -> applyForce(Point2(), brakeFactor, dtS)
            20, 21 -> {
                applyForce(Point2(), brakeFactor, dtS)
                updatePairing()
            }
        }
    }

    // Walking.

    /** Starts the walk to [target]; false when a turn comes first and the walk waits for it. */
    private fun startWalk(target: Point2): Boolean {
        walkTarget = target
        val dx = target.x - actor.worldX
        val wanted = if (dx < 0) 1 else 2
        // Targets within 1 unit across, or a locked facing, never turn the walker.
        if (abs(dx) > 1f && wanted != direction && !turnLocked) {
            val cur = trackAnimations[0]
            val turn = getTurnAnimations(cur, walkAnimation(target))
            // Without a turn clip, or in the other modes, the actor is flipped at once.
            if (turn != null && (directionMode == 2 || flipMode == FlipMode.BY_ANIMATION)) {
                // The walk is taken again once the turn state has turned the walker.
                pushCommand(currentState, currentCmd)
                // Pushed last, so the turn runs before the walk queued again above. (sign + 1) / 2
                // gives the 0 or 1 the turn state takes.
                pushCommand(getTurnState(), (StateUtil.directionSign(wanted) + 1) / 2)
                walkTarget = null
                setState(3)
                return false
            }
            setDirectionIndex(wanted)
            updateDirection()
        }
        spine.alpha = 1f
        // A walker that steps itself plays its own clips.
        if (!onStep(direction)) playWalkAnimation(target)
        return true
    }

    private fun updateWalk(dtS: Float) {
        val target = walkTarget ?: return setState(3)
        val d = target.sub(posWS)
        val dist = d.length()
        val pace = currentSpeedFactor()
        // A walker that steps itself is there once it has passed the target across.
        val stepping = onStep(direction)
        // Otherwise it is there within max(2, pace * dt). At pace 60 and 0.05 s that is 3 units,
        // the most it can move in a tick, so it cannot step over the target.
        if (if (stepping) d.x * StateUtil.directionSign(direction) <= 0f else dist <= maxOf(2f, pace * dtS)) {
            actor.worldX = target.x
            actor.worldZ = target.y
            walkTarget = null
            val next = commands.firstOrNull()?.state
            // It stays on its spot unless it walks on.
            if (!runningFlag || next !in WALK_STATES) velocity = Transform()
            setState(3)
            return
        }
        // The frame paces are taken to a second by [STEP_FRAMES].
        if (stepping) return applyForce(Point2(StateUtil.directionSign(direction) * getStepSpeed(), getVerticalSpeed()).mul(STEP_FRAMES), 0f, dtS)
        val zFactor = if (moveModeName == "run") runSpeedZ else walkSpeedZ
        // dist is over 2 here, so the division is safe; the depth is scaled by the mode's depth
        // factor.
        applyForce(Point2(d.x / dist * pace, d.y / dist * pace * zFactor), 0f, dtS)
        playWalkAnimation(target)
    }

    private fun playWalkAnimation(target: Point2) {
        val name = walkAnimation(target)
        // Recorded so that [isLocomotion] knows a scene's own walk names.
        walkClips.add(name)
        val cur = trackAnimations[0]
        // A change of walk clip may go through a clip between the two.
        val between = if (cur != name && isLocomotion(cur)) adjustWalkAnim(cur, target.y > actor.worldZ) else null
        if (between != null) playAnimation(0, between, false)
        val setOff = if (!isLocomotion(cur)) getRouteTrack(cur, name) else null
        // The first set-off clip replaces the current one and the rest are queued after it.
        setOff?.forEachIndexed { i, clip -> playAnimation(0, clip, false, i > 0) }
        // Appended after a between clip or set-off clips, so those play first.
        val entry = playAnimation(0, name, true, between != null || !setOff.isNullOrEmpty())
        if (entry != null && stepLength > 0f && entry.trackDuration > 0f) {
            val pace = sqrt(velocity.x * velocity.x + velocity.z * velocity.z)
            // One cycle per [stepLength] walked. With a 1 s clip, stepLength 60 and pace 60 the
            // scale is 1. Half the base pace is the floor, so the clip does not stall while the
            // walker speeds up.
            entry.timeScale = timeScale * maxOf(pace, speedBase * speedS * 0.5f) * entry.trackDuration / stepLength
        } else if (entry != null) {
            entry.timeScale = timeScale * speedS * if (moveModeName == "run") runAnimScale else walkAnimScale
        }
    }

    /** The locomotion clip for walking to [target]. */
    private fun walkAnimation(target: Point2): String {
        if (flipMode != FlipMode.BY_ANIMATION) return moveAnimName("$moveModeName/default")
        val d = target.sub(posWS)
        // 0 across up to 90 straight into or out of the depth, whatever the side.
        val angle = Math.toDegrees(atan2(abs(d.y).toDouble(), abs(d.x).toDouble())).toFloat()
        return moveAnimName(getMoveAnimName(angle, d.y > 0f))
    }

    /** The walk clip at [angle] degrees into ([intoDepth]) or out of the depth. */
    open fun getMoveAnimName(angle: Float, intoDepth: Boolean): String = when {
        angle < 30f -> "$moveModeName/0"
        intoDepth -> if (angle < 60f) "$moveModeName/45" else "$moveModeName/90"
        else -> if (angle < 60f) "$moveModeName/from_45" else "$moveModeName/from_90"
    }

    /** The locomotion clip the walker plays for the one [clip] of its mode and heading. */
    protected open fun moveAnimName(clip: String): String = clip

    /**
     * Moves the velocity toward [target] (x and depth, a second) and the actor by the velocity:
     * at [strength] a second, or by the walker's own inertia when it is 0.
     */
    fun applyForce(target: Point2, strength: Float, dt: Float) {
        // Only setting off follows at once; braking, with a strength, still eases.
        if (moveMode == MoveMode.NO_INERTIA && strength == 0f) {
            velocity = Transform(target.x, 0f, target.y)
        } else if (strength == 0f && accel > 0f) {
            val dx = target.x - velocity.x
            val dz = target.y - velocity.z
            val l = sqrt(dx * dx + dz * dz)
            val step = accel * dt
            // Snapping once within a step avoids an overshoot and the division by zero at l=0.
            velocity = if (l <= step) Transform(target.x, 0f, target.y)
            else Transform(velocity.x + dx / l * step, 0f, velocity.z + dz / l * step)
        } else {
            // Frame-rate independent easing: with inertiaDelay 10 and dt 0.1, k ≈ 0.63 of the gap
            // is closed.
            val k = 1f - exp(-(if (strength == 0f) inertiaDelay else strength) * dt)
            velocity = Transform(velocity.x + (target.x - velocity.x) * k, 0f, velocity.z + (target.y - velocity.z) * k)
        }
        // The speed asked for, not the one reached.
        targetSpeed = sqrt(target.x * target.x + target.y * target.y)
        actor.worldX += velocity.x * dt
        actor.worldZ += velocity.z * dt
    }

    /**
     * The speed the body goes at with the clip on track 0: the pace on locomotion clips, nothing on
     * the others.
     */
    open fun currentSpeedFactor(): Float {
        // Reads the skeleton's own current entry, not [trackEntries].
        val name = spine.state.getCurrent(0)?.animationName ?: return 0f
        if (name in getIdleAnimNames() || !isLocomotion(name)) return 0f
        return speedBase * speedS
    }

    /**
     * A tick of a walk, facing [dir]: true when the walker steps itself, its own clips playing, at
     * [getStepSpeed] in its facing and [getVerticalSpeed] into the depth, each a distance a frame of
     * its clips, 30 a second.
     */
    open fun onStep(dir: Int): Boolean = false

    /** The pace in its facing of a walker that steps itself, a frame. */
    open fun getStepSpeed(): Float = currentSpeedFactor() / STEP_FRAMES

    /** The pace into the depth of a walker that steps itself, a frame. */
    open fun getVerticalSpeed(): Float = 0f

    /** The clips the walker has walked by, its scenes' own walks among them. */
    private val walkClips = HashSet<String>()

    /**
     * Turn, stay and end clips are not locomotion unless once walked by.
     */
    private fun isLocomotion(name: String): Boolean = name in walkClips ||
        (name.startsWith("walk/") || name.startsWith("run/")) && !name.endsWith("/turn") &&
            !name.endsWith("/stay") && !name.endsWith("/end")

    /**
     * Moves the body in its facing at [currentSpeedFactor] while the clip on [track] plays; when it
     * has played, runs [block] and takes the next command.
     */
    fun stopAndSetState(track: Int, dt: Float, block: () -> Unit = {}) {
        val pace = currentSpeedFactor()
        // Eases in at [inertiaDelay] while there is a pace and brakes otherwise.
        applyForce(Point2(StateUtil.directionSign(direction) * pace, 0f), if (pace > 0f) inertiaDelay else brakeFactor, dt)
        val entry = trackEntries[track]
        // A track with nothing on it counts as done.
        if (entry == null || entry.isComplete) {
            block()
            setState(3)
        }
    }

    /** Goes on at the speed it has until [done] says so, then takes the next command. */
    fun updateWithSpeed(dt: Float, done: () -> Boolean) {
        actor.worldX += velocity.x * dt
        actor.worldZ += velocity.z * dt
        if (done()) setState(3)
    }

    /** Heads for [node] at the pace of the mode, and keeps going once there. */
    fun updatePathMove(mode: Int, node: Int, dt: Float) {
        val target = pathProvider.getNode(node).position
        val d = target.sub(posWS)
        val dist = d.length()
        // [mode] multiplies the pace; this never leaves the state itself.
        val pace = speedBase * speedS * mode
        if (dist > 1f) {
            val wanted = if (d.x < 0) 1 else 2
            if (wanted != direction) {
                setDirectionIndex(wanted)
                updateDirection()
            }
            applyForce(Point2(d.x / dist * pace, d.y / dist * pace), 0f, dt)
        } else {
            // Within 1 unit it keeps going in its facing.
            applyForce(Point2(StateUtil.directionSign(direction) * pace, 0f), 0f, dt)
        }
        playAnimation(0, "$moveModeName/default", true)
    }

    /** True when the actor is further than [margin] beyond an edge of the screen. */
    fun isOffScreen(margin: Float): Boolean {
        val left = container.globalToLocal(Point2(0f, 0f)).x
        val right = container.globalToLocal(Point2(landscapeView.getWidth(), 0f)).x
        // The view's edges in the container's coordinates, against the actor's screen x.
        return actor.screenX < left - margin || actor.screenX > right + margin
    }

    /** Stops (false) or lets (true) the walker keep its speed from one walk to the next. */
    fun setRunningFlag(value: Boolean) {
        runningFlag = value
    }

    fun walkAnimSetup() {
        moveModeName = "walk"
    }

    fun runRunMode() {
        moveModeName = "run"
    }

    // Direction.

    fun setDirectionIndex(value: Int) {
        direction = value
    }

    /** Shows the actor facing [direction]. */
    fun updateDirection(swapAnimations: Boolean = true) {
        // [onChangeDirection2] runs only on a real change of facing.
        if (actor.direction == direction) return
        actor.direction = direction
        onChangeDirection2(swapAnimations)
    }

    /** Called when the actor was turned round. */
    open fun onChangeDirection2(swapAnimations: Boolean) {
    }

    /** The clips that turn the walker from the clip [cur] to [next]; null turns it at once. */
    open fun getTurnAnimations(cur: String, next: String): Array<String>? = arrayOf("$moveModeName/turn")

    /** The clips played before the walk clip [next] when the walker sets off from the clip [cur]. */
    open fun getRouteTrack(cur: String, next: String): Array<String>? = null

    /** A clip between the walk clip [walkAnim] and one with ([z]) or without depth; null for none. */
    open fun adjustWalkAnim(walkAnim: String, z: Boolean): String? = null

    /** The angle of a walk clip: 0 across, up to 90 into the depth, negative toward the viewer. */
    open fun getAngleByAnimation(name: String): Int = when (name.substringAfter('/')) {
        "45" -> 45
        "90" -> 90
        "from_45" -> -45
        "from_90" -> -90
        else -> 0
    }

    /** True for the clips that turn the walker from one side to the other. */
    open fun isNamedTransition(name: String): Boolean = name.endsWith("/turn") || name.contains("_to_")

    // Routes.

    fun setRoute(value: List<Int>) {
        route = value
    }

    /** Queues the walk along the route to [node]; the number of walks queued. */
    fun addRouteToNode(node: Int): Int {
        val nodes = pathProvider.routeTo(route, posWS, node)
        nodes.forEach { addCommand(1, it) }
        return nodes.size
    }

    /** Queues the walk along the route from the idle spot [from] to [to]. */
    fun switchIdle(from: Int, to: Int) {
        pathProvider.routeTo(route, pathProvider.getNode(from).position, to).forEach { addCommand(1, it) }
    }

    // Animations.

    /**
     * Plays [name] on [track]: at once, or after the clips queued there when [append]. The clip
     * playing there goes on unless [force]. [blend] is the mix from the clip before, or the delay
     * when appending; unset, it is [getBlendDuration].
     */
    protected open fun playAnimation(
        trackIndex: Int, name: String, loop: Boolean, append: Boolean = false, force: Boolean = false,
        blend: Float = Float.NaN,
    ): SpineTrackEntry? {
        val current = trackEntries[trackIndex]
        // A loop that plays or waits its turn goes on; its entry is gone once it has ended.
        if (!append && !force && loop && current != null && trackAnimations[trackIndex] == name && current.isLoop &&
            current.trackDuration > 0f) return current
        // Appending to an empty track plays at once.
        val entry = if (append && spine.state.getCurrent(trackIndex) != null) {
            // When appending, [blend] is the delay; unset, it is 0.
            spine.state.addAnimation(trackIndex, name, loop, if (blend.isNaN()) 0f else blend)
        } else {
            spine.state.setAnimation(trackIndex, name, loop).also {
                it.mixDuration = if (blend.isNaN()) getBlendDuration(trackAnimations[trackIndex], name) else blend
            }
        }
        entry.timeScale = if (name.endsWith("/turn")) timeScale * turnSpeed else timeScale
        // Only new loops are shifted. With randomPhase 0.5 and a 2 s clip, play starts within its
        // first second.
        if (loop && randomPhase > 0f && !append) entry.trackTime = random.nextFloat() * randomPhase * entry.trackDuration
        trackAnimations[trackIndex] = name
        trackEntries[trackIndex] = entry
        return entry
    }

    /** Stops the clips of [track], blending out over [blend] seconds. */
    fun stopAnimation(track: Int, blend: Float = 0.2f) {
        if (trackEntries[track] == null && trackAnimations[track].isEmpty()) return
        spine.state.setEmptyAnimation(track, blend)
        trackAnimations[track] = ""
        trackEntries[track] = null
    }


    /** Plays [name] on track 0 and runs [callback] when it completes. */
    fun playWithCallback(loop: Boolean, name: String, callback: () -> Unit) {
        // Forced, so even the same loop starts again and its completion fires.
        playAnimation(0, name, loop, false, true)?.runOnComplete(callback)
    }

    /** The seconds of the mix from the clip [cur] to [next]. */
    protected open fun getBlendDuration(cur: String, next: String): Float = if (isBlendDisabled || cur.isEmpty()) 0f else DEFAULT_BLEND

    /** The clips the walker plays standing, during which it does not walk. */
    open fun getIdleAnimNames(): Set<String> = setOf("walk/stay")

    /** The length of the clip [name] in seconds. */
    protected open fun getAnimDuration(trackIndex: Int, name: String): Float = spine.state.getAnimationDuration(name)

    /** The clip time scale of the walk clip against its pace. */
    val animSpeedScale: Float
        get() = trackEntries[0]?.timeScale ?: timeScale

    // Position.

    /** The place on the image of the ground point [p]. */
    fun toImageSpace(p: Point2): Point2 = Point2(p.x, p.y)

    /** The world point of the image point [p]: x, height 0, depth. */
    fun toWorldPos(p: Point2): Transform = Transform(landscapeView.mapX(p.x, p.y), 0f, landscapeView.mapZ(p.y))

    // Sound.

    /** Plays the sound [name], panned by where the actor is on the screen. */
    fun playSound(name: String) {
        val player = landscapeView.weather.soundPlayer ?: return
        // Half the view's width off centre is full pan. Width 800 with screenX 200 gives 0.5.
        val pan = (actor.screenX / (landscapeView.getWidth() / 2)).coerceIn(-1f, 1f)
        player.playSound(name, 1f, pan, 0)
    }

    // Items held in slots.

    /** Holds [item], another actor's skeleton, in [slot]. */
    fun attachSkeletonToSlot(
        slot: String, bone: String, mass: Float, scale: Float, angle: Float, sx: Float, sy: Float,
        x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, item: LandscapeSpineActor,
    ) {
        val att = Att(slot, bone, mass, scale, angle, sx, sy, x, y, mixDuration, discardSlot, item.spine)
        // Keyed by the item's name, or by the slot for an unnamed item.
        attachments[item.name ?: slot] = att
        spine.attachSkeletonToSlot(slot, bone, mass, scale, angle, sx, sy, x, y, mixDuration, discardSlot, item.spine)
    }

    /** Holds the item [itemName], a skeleton of the actor's own files, in [slot]. */
    fun attachItemToSlot(
        slot: String, bone: String, mass: Float, scale: Float, angle: Float, sx: Float, sy: Float,
        x: Float, y: Float, mixDuration: Float, discardSlot: Boolean, itemName: String,
    ) {
        val obj = spine.copy()
        attachments[itemName] = Att(slot, bone, mass, scale, angle, sx, sy, x, y, mixDuration, discardSlot, obj)
        // Recorded even when the copy is null; only a copy gets attached.
        if (obj != null) spine.attachSkeletonToSlot(slot, bone, mass, scale, angle, sx, sy, x, y, mixDuration, discardSlot, obj)
    }

    /** Holds the item [name], attached before, in [slot] again. */
    fun attachActor(name: String, slot: String) {
        val att = attachments[name] ?: return
        // Taken off the old slot first. Without an object it stays detached, though the new slot
        // is remembered.
        spine.removeSkeletonFromSlot(att.slot)
        att.slot = slot
        val obj = att.obj ?: return
        spine.attachSkeletonToSlot(slot, att.bone, att.mass, att.scale, att.angBias, att.sx, att.sy, att.x, att.y, att.mixDuration, att.discardSlot, obj)
    }

    /**
     * An actor of the skeleton [atlas] in the zip [zip] of the landscape, playing [animation]; [onLoad]
     * gets it once it has loaded.
     */
    fun loadSkeletonAtlas(zip: String, atlas: String, animation: String, scale: Float, onLoad: (LandscapeSpineActor) -> Unit): LandscapeSpineActor {
        val item = LandscapeSpineActor(landscapeView)
        item.name = atlas
        item.zipName = zip
        item.atlasName = atlas
        item.atlasNames = arrayOf("$atlas.skel")
        item.animationName = animation
        item.scale = scale
        item.load(onLoad)
        return item
    }

    companion object {
        const val TRACK_COUNT = 5
        private const val TRACE_SIZE = 100
        private const val DEFAULT_BLEND = 0.2f
        /** The frames a second of the clips by which a walker that steps itself paces. */
        private const val STEP_FRAMES = 30f
        /**
         * The states after which a walker keeps its speed at a node.
         */
        private val WALK_STATES = setOf(1, 11, 14, 15, 22)
    }
}
