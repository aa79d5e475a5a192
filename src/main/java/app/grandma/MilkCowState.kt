/*
 * Moves grandma to the cow, waits for it, turns to face it and plays a milking animation sequence
 * with a bucket attached. Milking ends once rain is reported or more than ten seconds of milking
 * have accumulated. doStart queues positioning commands, then the custom states 2001 (wait for
 * cow), 2002 (turn) and 2000 (milking step). setState handles states 2000 and above itself and
 * passes lower ones to the base class. doTick advances the milking track and eases grandma beside
 * and in front of the cow, and onFinish either loops milking or queues the ending. doInit creates
 * the bucket actor and prepares the cow; doFinish disposes the bucket and unsubscribes from rain.
 */
package app.grandma

import core.DebugFlags
import core.StateUtil
import core.Logger
import app.village.pasture.CowSpawner
import app.village.pasture.PastureCow
import events.EventBus
import rs.lib.mp.event.EventListener
import geom.Point2
import rs.lib.mp.spine.SpineObject
import app.actor.LandscapeSpineActor
import kotlin.math.exp
import kotlin.math.min

class MilkCowState(m: GrandmaActor, actor: LandscapeSpineActor, startState: Int) : GrandmaBaseActor("grandma_milk_cow", m, actor, startState), EventListener<EventBus.Event> {
    private var rainHappened = false
    private var milkTime = 0f
    private var bucketLifted = false
    private var bucketTilted = false
    private lateinit var bucketActor: LandscapeSpineActor
    /**
     * Laid out as start, start2, milk, milk2, end, end2. milkStartIndex (0 or 1) picks one
     * variant, and the loop and end steps are milkStartIndex + 2 and + 4, so a run never mixes
     * variants.
     */
    private val milkAnimations = arrayOf("milk/start", "milk/start2", "milk/milk", "milk/milk2", "milk/end", "milk/end2")
    private val milkStartIndex = random.nextInt(2)
    private var pose = 42
    private var bucketOffset = Point2(0f)

    init {
        setBusy(true)
    }

    private val bucketSpine: SpineObject
        get() = bucketActor.spine

    private val cowActor: LandscapeSpineActor
        get() = world.cowActor

    /**
     * Casting to CowSpawner throws if the cow actor runs another script type; null means the
     * spawner has no PastureCow running.
     */
    private fun cowScript(): PastureCow? {
        val script = cowActor.script as CowSpawner
        return script.subScript as? PastureCow
    }

    private fun isCowReady(): Boolean {
        return cowActor.spine.isLoaded && cowScript() != null
    }

    /**
     * Tilting swaps the bucket attachment and reattaches it at a (0, 30) offset, while lifting
     * below uses (0, -30). Clearing either one only removes the attachment.
     */
    private fun setBucketTilted(z: Boolean) {
        bucketTilted = z
        if (z) {
            removeAttachment("bucket")
            setAttachment("bucket", "bucket")
            attachActor(0, 3, "bucket", null, 0f, 1f, Point2(0f, 30f))
        } else {
            removeAttachment("bucket")
        }
    }

    private fun setBucketLifted(z: Boolean) {
        bucketLifted = z
        if (z) {
            removeAttachment("bucket")
            attachActor(0, 1, "bucket", null, 0f, 1f, Point2(0f, -30f))
        } else {
            removeAttachment("bucket")
        }
    }

    override fun setState(i: Int, i1: Int) {
        if (DebugFlags.isDebug && isLogEnabled) {
            Logger.info("===" + target.name + ".setState(" + getStateName(i) + ", " + i1 + ")")
        }
        if (i < 2000) {
            super.setState(i, i1)
            return
        }
        currentState = i
        step = i1
        // 2001 only records the state, because doTick polls for the cow. For 2002, if the cow
        // faces another way, grandma turns, plays walk/0 once, stands and posts base state 3 to
        // the thread controller; otherwise base state 3 starts at once.
        if (i != 2000) {
            if (i == 2002) {
                if (cowActor.direction != direction) {
                    turnTo(StateUtil.opposite(direction))
                    playAnimation(true, "walk/0") {
                        stand()
                        landscape.threadController.post {
                            super.setState(3, 0)
                        }
                    }
                } else {
                    super.setState(3, 0)
                }
            }
        } else {
            // step indexes milkAnimations directly, so it must stay within 0..5. The listeners tie
            // bucket changes and milking sounds (milking_1 to milking_3) to the animation's
            // events.
            val entry = setActorAnimation(0, milkAnimations[step], false)
            when (step) {
                0, 1 -> {
                    setBucketLifted(false)
                    entry?.setListener { _, _, _, name ->
                        if (name == "on") {
                            setBucketTilted(true)
                        }
                    }
                }
                2, 3 -> entry?.setListener { _, trackIndex, _, name ->
                    if (trackIndex == 5 && name == "milk") {
                        playSound(loadSound("milking_" + (random.nextInt(3) + 1) + ".ogg"))
                    }
                }
                4, 5 -> entry?.setListener { _, _, _, name ->
                    if (name == "off") {
                        setBucketTilted(false)
                    }
                }
            }
        }
    }

    override fun resolveTurnAnimation(walkAnim: String, z: Boolean): String? {
        // The end animations turn with rotation/0 when z is true and with no turn animation
        // otherwise.
        return if (walkAnim != milkAnimations[4] && walkAnim != milkAnimations[5]) super.resolveTurnAnimation(walkAnim, z) else if (z) "rotation/0" else null
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        if (listOf(milkAnimations[0], milkAnimations[1]).contains(next)) {
            return 0f
        }
        return super.getBlendDuration(cur, next)
    }

    override fun onFinish() {
        // Example: with milkStartIndex 1, no rain and milkTime 4, step 3 (milk2) is queued again.
        // After rain, or more than 10 s of milking, cow_finish_milk is sent and step 5 (end2) is
        // queued, followed by the closing commands.
        if (!rainHappened && !(milkTime > 10f)) {
            addCommand(2000, milkStartIndex + 2)
            return
        }
        eventBus.send(EventBus.Event("cow_finish_milk", this))
        addCommand(2000, milkStartIndex + 4)
        addCommand(14, 2)
        addCommand(18)
        addCommand(500)
        addCommand(5)
    }

    override fun getStateName(i: Int): String {
        return when (i) {
            2000 -> "ACTION"
            2001 -> "WAIT_COW"
            2002 -> "TURN_TO_COW"
            else -> super.getStateName(i)
        }
    }

    override fun doFinish() {
        super.doFinish()
        setBucketLifted(false)
        bucketActor.dispose()
        eventBus.unsubscribe(this)
        // A new milking starts dry and with no milking time.
        rainHappened = false
        milkTime = 0f
    }

    override fun doStart() {
        // Flag bit 1 places grandma at once at waypoint 42's x + 50 - 60, which is 10 to its left.
        // Otherwise pose 37 or 42 is chosen by the cow's side of the midpoint between waypoints 15
        // and 11. Pose 25, with z offset 10, is used when flag bit 2 is set or the cow isn't
        // ready. Commands are then queued to get there.
        if (hasFlagBit(1)) {
            pose = 42
            currentBucketOffset().data[1] = 0f
            val point = waypoints.getPoint(pose).position
            target.worldX = point.data[0] + currentBucketOffset().data[0] + -60f
            target.worldZ = point.data[1] + currentBucketOffset().data[1]
        } else {
            if (!hasFlagBit(2) && isCowReady()) {
                val middleX = (waypoints.getPoint(15).position.data[0] + waypoints.getPoint(11).position.data[0]) / 2f
                pose = if (cowActor.worldX < middleX) 37 else 42
                currentBucketOffset().data[1] = 0f
            } else {
                pose = 25
                currentBucketOffset().data[1] = 10f
            }
            addCommand(18)
            addCommand(501, if (pose == 37) 1 else 0)
            addCommand(12, currentBucketOffset().data[0].toInt())
            addCommand(15, pose)
            addCommand(7)
        }
        addCommand(2001)
        addCommand(2002)
        addCommand(2000, milkStartIndex)
        setBucketLifted(true)
        super.doStart()
        eventBus.subscribe("rain", this)
    }

    override fun doTick(l: Long) {
        super.doTick(l)
        // l is divided by 1000 and capped at 0.05, e.g. 16 gives 0.016 and 200 gives 0.05, so the
        // easing below cannot jump after a long frame.
        val dt = min(l / 1000f, 0.05f)
        val state = currentState
        if (state != 2000) {
            if (state == 2001) {
                val script = cowScript()
                // Waits until the cow is loaded and its PastureCow is in state 19, then switches
                // to state 3.
                if (cowActor.spine.isLoaded && script != null && script.currentState == 19) {
                    setState(3)
                }
            }
        } else {
            if (step == 2 || step == 3) {
                // Only the loop steps 2 and 3 count toward the 10 s limit checked in onFinish.
                milkTime += dt
            }
            advanceTrack(0, dt) {
                if (step >= 4) {
                    turnTo(StateUtil.opposite(direction))
                    stand()
                    setBucketLifted(true)
                    bucketSpine.setAnimation(0, "full", false)
                } else if (step <= 1) {
                    val entry = bucketSpine.setAnimation(0, "filling", false)
                    // Setting timeScale to duration / 10 makes the filling animation play over
                    // about ten seconds, whatever its length.
                    entry.timeScale = entry.trackDuration / 10f
                }
            }
            if (step < 2) {
                // ease towards the side of the cow
                val sideOffset = if (cowActor.direction == 2) -60f else 60f
                val worldX = target.worldX
                val goalX = cowActor.worldX + sideOffset
                // Each tick the gap to the goal is multiplied by exp(-dt); at dt 0.05 about 5% of
                // it closes.
                target.worldX = goalX + (worldX - goalX) * exp(-dt * 1f)
            }
        }
        // stay just in front of the cow
        val maxZ = cowActor.worldZ - 1f
        // This runs in every state. At dt 0.05 the excess beyond maxZ shrinks to about 61% per
        // tick, and z velocity is held at zero.
        if (target.worldZ > maxZ) {
            velocity.values[2] = 0f
            target.worldZ = maxZ + (target.worldZ - maxZ) * exp(-dt * 10f)
        }
    }

    fun getPose(): Int {
        return pose
    }

    /**
     * Mutates and returns the shared bucketOffset. x comes from the pose (37 → 100, 42 → 50, else
     * 0), while y keeps whatever doStart last set.
     */
    fun currentBucketOffset(): Point2 {
        val offset = bucketOffset
        offset.data[0] = when (pose) {
            37 -> 100f
            42 -> 50f
            else -> 0f
        }
        return bucketOffset
    }

    override fun onEvent(event: EventBus.Event) {
        if (event.name == "rain") {
            rainHappened = true
        }
    }

    override fun doInit() {
        super.doInit()
        bucketActor = createSpineActor("bucket", "empty", 1f) {
            it.spine.defaultMix = 0.25f
            it.spine.setAnimation(0, "empty", false)
        }
        // Once the cow actor loads, spawnCowAt(2) is called if flag bit 2 is set or no cow is
        // ready, and cow_init_milk is sent afterwards.
        world.cowActor.load {
            val script = cowActor.script as CowSpawner
            if (hasFlagBit(2) || !isCowReady()) {
                script.spawnCowAt(2)
            }
            eventBus.send(EventBus.Event("cow_init_milk", this, eventChannel))
        }
    }

    companion object
}
