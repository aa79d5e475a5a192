/*
 * Shared base for grandma's scene walkers. It sets her walk, turn and size values and picks her
 * skin by climate region. State changes are routed so codes below 1000 reach CharacterActor, while
 * higher codes are only stored as mode and command for subclasses to act on. Entering home plays
 * her clip and a door clip together, and doTick copies her track time onto the door's entry each
 * tick until her clip completes. Subclasses plug in through onFinish (the next commands), doInit
 * and onUpdate (run in that order before the walker starts), getFlipAnimName and getSpeedForAnim,
 * and an interrupt raised by interruptCommands is acted on in the next doTick.
 */
package app.grandma

import app.actor.LandscapeSpineActor
import rs.lib.mp.spine.SpineTrackEntry
import core.StateUtil
import events.EventBus
import geom.Point2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2d
import scene.landscape.CharacterActor
import scene.landscape.DoorController
import scene.landscape.LandscapeScene
import scene.landscape.VillageLifePart
import scene.landscape.WalkerActor
import geom.Transform
import rs.lib.mp.gl.actor.Actor2dScript
import scene.landscape.VillagePaths
import scene.landscape.Waypoint
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import scene.landscape.ClimateRegionTracker.Region
import animations.AnimationNames as AnimNames

/**
 * Being sealed, its subclasses must sit in this package and module, as GrandmaBench and
 * GrandmaCoffee do.
 */
sealed class GrandmaBaseActor(id: String, private val controller: GrandmaActor?, spine: LandscapeSpineActor, state: Int) : CharacterActor(id, spine, state) {
    /** Her sizes, at the scale she is drawn at. */
    var bodyHeight = 0f
        private set
    var shoulderHeight = 0f
        private set
    var handOffset = 0f
        private set

    /**
     * Runs after CharacterActor's constructor, so these setters write into a walker already built;
     * setWalkMode(1) takes the walkAnimSetup branch.
     */
    init {
        setWalkMode(1)
        setWalkSpeed(50.0f)
        setRunSpeed(2.2f)
        setTurnSpeed(5.0f)
        setBodyHeight(54.687496f)
        setShoulderHeight(42.187496f)
        setHandOffset(20.312498f)
        setHeadVariation(CharacterActor.HeadVariationType.NONE)
    }

    companion object {}

    /**
     * Splits codes at 1000: below it CharacterActor.setState handles the state; from 1000 up the
     * code only becomes currentState and timer becomes currentCmd, with no clip played, which
     * subclasses add for their own codes from 2000. Example: applyState(1500, 3) leaves
     * currentState 1500 and currentCmd 3.
     */
    open fun applyState(action: Int, timer: Int) {
        if (action < 1000) {
            super.setState(action, timer)
        } else {
            setModeProperty(action)
            setTimerProperty(timer)
        }
    }

    /**
     * index is not read: the first home-in clip is returned every time, paired with the door's
     * opening clip.
     */
    override fun getHomeInAnimation(index: Int): Pair<String, String> {
        val anim = AnimNames.homeInAnims[0]
        return Pair(anim, "grandma/open_home_in")
    }

    /**
     * res true picks the second home-out clip, false the first; that second clip is the one
     * playAnimation hooks for flip events and getBlendDuration switches without a blend.
     */
    override fun getHomeOutAnimation(res: Boolean): Pair<String, String> {
        val anim = AnimNames.homeOutAnims[if (res) 1 else 0]
        return Pair(anim, "grandma/open_home_out")
    }

    // plays the home-in animation in sync with the house track
    fun enterHome(backward: Boolean) {
        setDirection(1)
        stopWalking()
        val transition = getHomeInAnimation()
        // The door's factor is reset before getAnimSpeed reads it, so the door runs at grandma's
        // timeScale.
        setHomeTrackSpeed(1.0f)
        val entry = playAnimation(0, transition.first, false, backward)
        val homeEntry = landscapeModel.getHome().playTrack(transition.second, getAnimSpeed())
        // Both entries must exist to be paired; with no door spine its entry is null and grandma
        // plays alone, unsynced.
        if (entry != null && homeEntry != null) {
            getSyncedTracks().add(Pair(entry, homeEntry))
        }
        // Idle is queued on the door after the opening clip, not in its place, since playTrack
        // uses addAnimation when looping.
        landscapeModel.getHome().playTrack("idle", 1.0f, true)
    }

    protected override fun reset() {
        super.reset()
    }

    protected override fun positionAtStart() {
        // A scene other than LandscapeScene, or no tracker, gives a null region and so the russian
        // skin; only WEST gives american.
        val climateTracker = (landscape as? LandscapeScene)?.regionTracker
        val region = climateTracker?.getRegion()
        if (region == Region.WEST) {
            spine.skeleton.setSkin("american")
        } else {
            spine.skeleton.setSkin("russian")
        }
        super.positionAtStart()
    }

    protected override fun getBlendDuration(anim1: String, anim2: String): Float {
        // Leaving the second home-out clip or either hand-carry home-out clip switches with no
        // blend (0); every other pair takes CharacterActor's duration.
        if (anim1 != AnimNames.homeOutAnims[1] && anim1 != "tracks/hand/home_out/hand_carry_right" && anim1 != "tracks/hand/home_out/hand_carry_left") {
            return super.getBlendDuration(anim1, anim2)
        }
        return 0.0f
    }

    /**
     * Home-out clips map to rotation/0 when isLoopForward and to null otherwise; other clips fall
     * to CharacterActor.adjustWalkAnim directly, because this class's own adjustWalkAnim leads
     * back here and would loop.
     */
    protected open fun getFlipAnimName(animName: String, isLoopForward: Boolean): String? {
        return if (AnimNames.homeOutAnims.contains(animName)) {
            if (isLoopForward) "rotation/0" else null
        } else {
            super.adjustWalkAnim(animName, isLoopForward)
        }
    }

    protected override fun playAnimation(trackIndex: Int, animName: String, isLoopForward: Boolean, isLoopBackward: Boolean, isLoopPingPong: Boolean, mixDuration: Float): SpineTrackEntry? {
        val t = super.playAnimation(trackIndex, animName, isLoopForward, isLoopBackward, isLoopPingPong, mixDuration)
        // Clips ending in /turn keep the speed super gave them; others run at timeScale times the
        // subclass factor, e.g. 0.8 × 1 = 0.8 with the default factor.
        if (t != null && !animName.endsWith("/turn")) t.timeScale = timeScale * getSpeedForAnim(trackIndex, animName)
        // Only the second home-out clip on track 0 gets a listener, which hands each event's
        // second argument (index) and fourth (name) to onAnimationEvent.
        if (trackIndex == 0 && animName == AnimNames.homeOutAnims[1]) {
            if (t != null) {
                t.setListener { _, index, _, name -> onAnimationEvent(index, name) }
            }
        }
        return t
    }

    /**
     * Index 2 calls onChangeDirection2(false) whatever the name; index 5 does so only for an event
     * named flip; other indexes are ignored.
     */
    private fun onAnimationEvent(index: Int, animName: String) {
        if (index == 2) {
            super.onChangeDirection2(false)
        } else if (index == 5) {
            if (animName == "flip") {
                super.onChangeDirection2(false)
            }
        }
    }

    protected override fun update2(dt1: Long) {
        super.update2(dt1)
    }

    // The names the grandma scenes call the walker's members by.

    /** Paired tracks: the second (the house door) keeps the time of the first (grandma). */
    private val syncedTracks = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    /** She walks round the others (true) or they make room for her. */
    var avoidable = true
        private set

    /** True while she is busy with a job of her own. */
    var busy = false
        private set

    /**
     * Set by interruptCommands when the running command matches; doTick clears it and switches to
     * state 3.
     */
    private var interrupted = false

    /** The pace of the door's clips played with hers. */
    private var homeTrackSpeed = 1f

    val target: LandscapeSpineActor
        get() = actor
    val world: VillageLifePart
        get() = landscapeModel
    val waypoints
        get() = pathProvider
    val eventBus: EventBus
        get() = landscapeView
    /**
     * eventChannel and flags both read startMode.
     */
    val eventChannel: Int
        get() = startMode
    val flags: Int
        get() = startMode
    /**
     * Reads and writes currentCmd, the same field setTimerProperty and applyState set.
     */
    var step: Int
        get() = currentCmd
        set(value) {
            currentCmd = value
        }
    val myState: Int
        get() = currentState
    val actorId: String
        get() = id

    @JvmName("currentCmdOf")
    fun getCurrentCmd(): Int = currentCmd

    @JvmName("posWSOf")
    fun getPosWS(): Point2 = posWS

    /**
     * Mode 1 sets up walking; any other value calls runRunMode.
     */
    fun setWalkMode(mode: Int) = if (mode == 1) walkAnimSetup() else runRunMode()
    @JvmName("walkSpeedTo")
    fun setWalkSpeed(value: Float) { walkSpeed = value }
    @JvmName("runSpeedFactorTo")
    fun setRunSpeed(value: Float) { runSpeedFactor = value }
    @JvmName("turnSpeedTo")
    fun setTurnSpeed(value: Float) { turnSpeed = value }
    @JvmName("speedScaleTo")
    fun setSpeedScale(value: Float) { speedScale = value }
    fun setBodyHeight(value: Float) { bodyHeight = value }
    fun setShoulderHeight(value: Float) { shoulderHeight = value }
    fun setHandOffset(value: Float) { handOffset = value }
    fun setAvoidable(value: Boolean) { avoidable = value }
    fun setBusy(value: Boolean) { busy = value }
    fun setModeProperty(state: Int) { currentState = state }
    fun setTimerProperty(arg: Int) { currentCmd = arg }
    /**
     * arg defaults to 0, so queueState(18) queues (18, 0).
     */
    fun queueState(state: Int, arg: Int = 0) = addCommand(state, arg)
    /**
     * Stores the index first, then updateDirection applies it; turnTo does exactly this.
     */
    fun setDirection(value: Int) { setDirectionIndex(value); updateDirection() }
    fun turnTo(value: Int) = setDirection(value)
    /**
     * stopWalking and stand both just reset the position.
     */
    fun stopWalking() = resetPosition()
    fun stand() = resetPosition()
    fun setHomeTrackSpeed(value: Float) { homeTrackSpeed = value }
    /**
     * Example: homeTrackSpeed 1 and timeScale 0.8 give the door 0.8.
     */
    fun getAnimSpeed(): Float = homeTrackSpeed * timeScale
    fun getSyncedTracks(): MutableList<Pair<SpineTrackEntry, SpineTrackEntry>> = syncedTracks
    fun setActorAnimation(track: Int, name: String, loop: Boolean) = playAnimation(track, name, loop)
    fun playAnimation(loop: Boolean, name: String, callback: () -> Unit) = playWithCallback(loop, name, callback)
    fun simpleStateUpdate(track: Int, dt: Float) = stopAndSetState(track, dt)
    fun advanceTrack(track: Int, dt: Float, block: () -> Unit) = stopAndSetState(track, dt, block)
    /**
     * Returns name unchanged; nothing is loaded.
     */
    fun loadSound(name: String): String = name
    fun removeAttachment(name: String) = clearItem(name)
    fun setAttachment(slot: String, bone: String) = setSlotAndBone(slot, bone)

    /** Drops the queued commands [predicate] picks, and leaves the one running when it picks it. */
    fun interruptCommands(predicate: (Pair<Int, Int>) -> Boolean) {
        // The running command is not in the queue, so it is tested separately as (currentState,
        // currentCmd), and only for codes 2000 and up. Example: running (2000, 2) with a predicate
        // matching it sets interrupted.
        removeCmd(predicate)
        if (currentState >= 2000 && predicate(Pair(currentState, currentCmd))) interrupted = true
    }

    fun attachActor(id: Int, hand: Int, name: String, item: Actor2d?, scaleX: Float, scaleY: Float, offset: Point2) =
        attachItemToHand(id, hand, name, item, scaleX, scaleY, offset)

    fun attachItemToHand2(id: Int, hand: Int, name: String, item: Actor2d?, scaleX: Float, scaleY: Float, offset: Point2, startOffset: Point2, pivotX: Float, angle: Float) =
        attachItemToHand(id, hand, name, item, scaleX, scaleY, offset, startOffset, pivotX, angle)

    /** A prop of grandma's own files: the skeleton [atlas] playing [animation]. */
    fun loadSkeleton(atlas: String, animation: String, scale: Float, onLoad: (LandscapeSpineActor) -> Unit) =
        loadSkeletonAtlas(actor.zipName, atlas, animation, scale, onLoad)

    /**
     * Same as loadSkeleton.
     */
    fun createSpineActor(atlas: String, animation: String, scale: Float, onLoad: (LandscapeSpineActor) -> Unit) =
        loadSkeleton(atlas, animation, scale, onLoad)

    /** The pace factor of the clip [animName] on [trackIndex]. */
    protected open fun getSpeedForAnim(trackIndex: Int, animName: String): Float = 1f

    /** Fills the empty queue: what the scene does next. */
    open fun onFinish() {
    }

    /** Loads the scene's props, before it starts. */
    protected open fun doInit() {
    }

    open fun onUpdate() {
    }

    /**
     * The walker's script is built by onFinish, so each subclass's onFinish decides what follows
     * whenever this is called.
     */
    override fun buildScript() = onFinish()

    /**
     * 1000 is named TURN, though setState turns it into 502 before applying.
     */
    override fun getStateName(state: Int): String = if (state == 1000) "TURN" else super.getStateName(state)

    final override fun onHomeIn(isInit: Boolean) = enterHome(isInit)

    /**
     * setState(1000, arg) becomes applyState(502, arg), which reaches CharacterActor since 502 <
     * 1000.
     */
    override fun setState(state: Int, arg: Int) = applyState(if (state == 1000) 502 else state, arg)

    /**
     * Final, so subclasses change turn clips only through resolveTurnAnimation or getFlipAnimName.
     */
    final override fun adjustWalkAnim(walkAnim: String, z: Boolean): String? = resolveTurnAnimation(walkAnim, z)

    open fun resolveTurnAnimation(walkAnim: String, z: Boolean): String? = getFlipAnimName(walkAnim, z)

    /**
     * Order matters: doInit loads props, onUpdate runs next (GrandmaCoffee loads its cup there),
     * and only then does CharacterActor start.
     */
    override fun doStart() {
        doInit()
        onUpdate()
        super.doStart()
    }

    override fun doTick(deltaMs: Long) {
        super.doTick(deltaMs)
        // Checked after super.doTick and cleared before setState(3), so one interrupt gives one
        // switch to state 3.
        if (interrupted) {
            interrupted = false
            setState(3)
        }
        // The door takes grandma's time each tick, so a backward or sped-up home clip drags the
        // door with it; a pair is dropped once grandma's entry completes.
        for ((own, other) in syncedTracks) other.trackTime = own.trackTime
        syncedTracks.removeAll { it.first.isComplete }
    }

    protected fun EventBus.send(e: EventBus.Event) = dispatch(e)
    protected fun EventBus.addEventListener(name: String, l: EventListener<EventBus.Event>) = addListener(name, l)
    protected fun EventBus.removeEventListener(l: EventListener<EventBus.Event>) = removeListener(l)
    protected fun EventBus.subscribe(name: String, l: EventListener<EventBus.Event>) = addListener(name, l)
    protected fun EventBus.unsubscribe(l: EventListener<EventBus.Event>) = removeListener(l)
    protected fun EventBus.Event.getType(): String = name
    protected fun EventBus.Event.getSource(): WalkerActor? = source
    protected fun EventBus.Event.getValue(): Int = value
    protected fun Actor2d.getName(): String? = name
    protected fun Actor2d.setWorldX(value: Float) { worldX = value }
    protected fun Actor2d.setWorldY(value: Float) { worldY = value }
    protected fun Actor2d.setWorldZ(value: Float) { worldZ = value }
    protected fun Actor2d.getWorldY(): Float = worldY
    protected fun VillageLifePart.getGrandpaActor(): LandscapeSpineActor = getGrandpa()
    protected fun VillageLifePart.getHome(): DoorController = houseSpine
    protected fun VillageLifePart.getWalkerSettings(): VillageLifePart = this
    protected fun VillageLifePart.computeOffset(actor: Actor2d): Int = seatOffset(actor)
    protected fun VillagePaths.pointAt(node: Int): Waypoint = getNode(node)
    protected fun VillagePaths.getPoint(node: Int): Waypoint = getNode(node)
    protected fun VillagePaths.locate(p: Point2): Point2 = projectToGround(p)
    protected val Waypoint.point: Point2
        get() = position
    protected fun Actor2d.getScript(): Actor2dScript? = (this as? LandscapeActor)?.script

    /** The coordinates of a point, or of a motion (x, height, depth), by index. */
    protected class Components(private val get: (Int) -> Float, private val set: (Int, Float) -> Unit) {
        operator fun get(i: Int): Float = get.invoke(i)
        operator fun set(i: Int, value: Float) = set.invoke(i, value)
    }

    /**
     * For Point2 index 0 is x and any other index is y; e.g. v[1] reads y.
     */
    protected val Point2.data: Components
        get() = Components({ if (it == 0) x else y }, { i, v -> if (i == 0) x = v else y = v })
    protected val Point2.v: Components
        get() = data
    /**
     * For Transform 0 is x, 1 is y and any other index is z.
     */
    protected val Transform.values: Components
        get() = Components({ when (it) { 0 -> x; 1 -> y; else -> z } }, { i, v -> when (i) { 0 -> x = v; 1 -> y = v; else -> z = v } })

    /** Plays [name] on the door, at once or after what it plays ([loop]); the door's entry. */
    protected fun DoorController.playTrack(name: String, timeScale: Float, loop: Boolean = false): SpineTrackEntry? {
        // With no door spine nothing plays and null comes back, which enterHome takes as nothing
        // to pair.
        val state = spine?.state ?: return null
        // Looping clips are queued on track 0 after the current one with delay 0; others replace
        // track 0 at once.
        val entry = if (loop) state.addAnimation(0, name, true, 0f) else state.setAnimation(0, name, false)
        entry.timeScale = timeScale
        return entry
    }
}
