/*
 * Drives a cat on a landscape path as a WalkerActor with extra states numbered from 1000 up, which
 * the base class's states below 1000 hand off to. setState starts each extra state by choosing its
 * animation and seeding any motion data. update2 then applies forces or moves the actor directly
 * each frame, and returns to state 3 once track 0 completes. The blend, turn, speed and idle-name
 * overrides feed the base walker's animation choices. After every update, an optional timed ease
 * of worldZ and a ground clamp are applied.
 */
package cat.actor

import core.Logger
import core.StateUtil
import geom.Point2
import geom.Transform
import mathutil.Curve
import mathutil.MathHelper
import shape.hitTest
import app.actor.LandscapeSpineActor
import scene.landscape.WalkerActor
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

abstract class CatActor(actor: LandscapeSpineActor) : WalkerActor("cat", actor) {
    private var zMoveTimer: Float = 0f

    /**
     * Together with zMoveTimer, this forms a timed ease target for worldZ; both are set only
     * through the protected setters.
     */
    private var zMoveTargetZ: Float = 0f

    /**
     * Position in image space where the 1013 move began; update2 interpolates away from it.
     */
    private var startPosition: Point2 = Point2()

    /**
     * Image-space displacement covered by the whole 1013 move, computed once when the state
     * starts.
     */
    private var zMoveOffset: Point2 = Point2()

    protected lateinit var zMoveTransformX: Curve
    
    protected lateinit var zMoveTransformZ: Curve

    /**
     * Indexed by currentCmd in state 1012, and index 4 is used by state 1013, so the order of this
     * array matters.
     */
    private val treeAnimations = arrayOf(
        "idle/tree_up",
        "idle/tree_idle",
        "idle/tree_dwn",
        "idle/tree_dwn_turn",
        "walk/0-to-0_tree"
    )

    init {
        this.initialDirection = 2
        this.scale = 1f
        this.stepLength = 60f
        this.runSpeed = 200f
        this.flipMode = WalkerActor.FlipMode.BY_ANIMATION
        this.walkAnimScale = 1f
        this.anchorY = 0.55f
        this.randomPhase = 0.4f
        // Gives each cat a random speed scale in the range 0.9 up to 1.1 (exclusive).
        this.speedScale = Random.nextFloat() * 0.2f + 0.9f
        this.runAnimScale = 2f
        this.inertiaDelay = 10f
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            1000 -> "TURN"
            1001 -> "STOP_RUN"
            1002 -> "START_RUN"
            1003 -> "SIT"
            1004 -> "BUTTERFLY"
            1005 -> "LIE"
            1006 -> "GETUP"
            1007 -> "RUBS"
            1008 -> "SHAKE"
            1009 -> "STRETCH"
            1010 -> "LOOK_BACK"
            1011 -> "YAWN"
            1012 -> "ACTION"
            1013 -> "ZMOVE_1"
            else -> super.getStateName(state)
        }
    }

    override fun setState(state: Int, arg: Int) {
        if (this.isLogEnabled) {
            Logger.info("===" + this.actor.name + ".setState(" + getStateName(state) + ", " + arg + ")")
        }

        // States below 1000 belong to the base walker and skip all of the cat-specific setup
        // below.
        if (state < 1000) {
            super.setState(state, arg)
            return
        }

        this.currentState = state
        
        this.currentCmd = arg
        
        when (this.currentState) {
            1000 -> {
                // When arg already matches the facing, (sign + 1) / 2 gives 0 for left and 1 for
                // right, so no turn is needed and the state goes straight to 3.
                if (arg == (StateUtil.directionSign(this.direction) + 1) / 2) {
                    this.setState(3)
                } else {
                    // doStart hides the skeleton with alpha 0, so the turn, run start and z-move
                    // states make it visible again.
                    this.spine.alpha = 1f
                    this.playAnimation(0, this.moveModeName + "/turn", false)
                }
            }
            1001 -> {
                this.playAnimation(0, "run/stop", false, true)
                this.walkAnimSetup()
            }
            1002 -> {
                this.spine.alpha = 1f
                runRunMode()
                this.playAnimation(0, "run/start", false)
            }
            1003 -> {
                this.playAnimation(0, "idle/seat", false, true)
            }
            1004 -> {
                this.playAnimation(0, "idle/jumping_butterfly", false, true)
            }
            1005 -> {
                this.playAnimation(0, "idle/lies_down", false, true)
            }
            1006 -> {
                this.playAnimation(0, "idle/rises", false, true)
                // Getting up starts from rest, so all three velocity components are cleared.
                val velocity = this.velocity
                velocity.x = 0f
                velocity.y = 0f
                velocity.z = 0f
            }
            1007 -> {
                this.playAnimation(0, "idle/rubs", false, true)
            }
            1008 -> {
                this.playAnimation(0, "idle/shakes_off", false, true)
            }
            1009 -> {
                this.playAnimation(0, "idle/stretching", false, true)
            }
            1010 -> {
                this.playAnimation(0, "idle/turn_back_and_back", false, true)
            }
            1011 -> {
                this.playAnimation(
                    0,
                    "idle/yawns_in_profile",
                    false,
                    true
                )
            }
            1012 -> {
                // currentCmd must be 0 to 4 here, or the array lookup throws.
                this.playAnimation(0, this.treeAnimations[this.currentCmd], false)
            }
            1013 -> {
                this.spine.alpha = 1f
                // checkNotNull throws if no track entry is returned, because the curves below need
                // its duration.
                val trackEntry = checkNotNull(this.playAnimation(0, this.treeAnimations[4], false))
                val duration = trackEntry.trackDuration
                this.startPosition = this.toImageSpace(this.actor.worldPositionXZ)
                // The offset is node 8 minus node 5 shifted 175 units in x, and both ends are
                // converted to image space.
                this.zMoveOffset = this.toImageSpace(this.pathProvider.getNode(8).position).sub(
                    this.toImageSpace(this.pathProvider.getNode(5).position.add(Point2(175f, 0f)))
                )
                // Control-point x values are divided by the track duration, matching the
                // trackTime/trackDuration progress that update2 uses to sample these curves.
                this.zMoveTransformX = Curve(
                    Point2(54.0f / 30.0f / duration.toFloat(), 0.28f),
                    Point2(340.0f / 30.0f / duration.toFloat(), 0.9f)
                )
                this.zMoveTransformZ = Curve(
                    Point2(54.0f / 30.0f / duration.toFloat(), 0.0f),
                    Point2(350.0f / 30.0f / duration.toFloat(), 1.0f)
                )
            }
        }
    }

    override fun doStart() {
        // The skeleton stays invisible until a state sets alpha back to 1, and the orange skin is
        // set before the base start runs.
        this.spine.alpha = 0f
        this.spine.skeleton.setSkin("orange")
        super.doStart()
    }

    override fun getTurnAnimations(cur: String, next: String): Array<String>? {
        val angleFrom = this.getAngleByAnimation(cur)
        val angleTo = this.getAngleByAnimation(next)
        // No turn animation is needed when both angles are known and close: 45 and 90 differ by
        // 45, so the result is null, while any 0 angle forces the move mode's turn animation.
        return if (angleFrom != 0 && angleTo != 0 && abs(angleFrom - angleTo) < 90) {
            null
        } else {
            arrayOf(this.moveModeName + "/turn")
        }
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Rules are checked in order and the first match wins, so "walk/turn" into an idle
        // animation gets 0 from the /turn rule, never 0.4.
        if (cur == "walk/0" && next == "walk/turn") {
            return 0.1f
        }
        if (cur == "run/0" && next == "run/turn") {
            return 0.1f
        }
        if (cur.endsWith("/turn")) {
            return 0f
        }
        if (this.getIdleAnimNames().contains(next)) {
            return 0.4f
        }
        if (cur.startsWith("idle/") && next == "walk/start") {
            return 0.3f
        }
        if (cur == "walk/stop" && next.startsWith("idle/")) {
            return 0.4f
        }
        if (cur == "walk/0" && next.startsWith("idle/")) {
            return 0.25f
        }
        // "idle/rubs" is excluded here so that the next rule gives it the shorter 0.1 blend into
        // "walk/0".
        if (cur.startsWith("idle/") && cur != "idle/rubs" && next == "walk/0") {
            return 0.25f
        }
        return if (cur == "idle/rubs" && next == "walk/0") {
            0.1f
        } else {
            super.getBlendDuration(cur, next)
        }
    }

    override fun currentSpeedFactor(): Float {
        // With nothing on track 0 the cat has no speed, and progress is the fraction of the
        // current track played.
        val trackEntry = this.spine.state.getCurrent(0) ?: return 0f
        val animName = trackEntry.animationName
        val progress = trackEntry.trackTime / trackEntry.trackDuration
        val speedMult = this.speedBase * this.speedS
        
        // Walking speed is given only in chosen windows of these animations: "walk/stop" at
        // progress 0.5 gives speedMult, and from 0.75 on it gives 0.
        return when (animName) {
            "walk/stop" -> if (progress < 0.75f) speedMult else 0f
            "idle/rubs" -> if (progress > 0.5f) MathHelper.inverseLerp(progress, 0.5f, 1f) * speedMult else 0f
            "idle/shakes_off" -> if (progress > 0.75f) speedMult else 0f
            "run/end" -> speedMult
            "idle/turn_back_and_back" -> if (progress > 0.8f) speedMult else 0f
            else -> super.currentSpeedFactor()
        }
    }

    /**
     * A replacement is returned only for "walk/45" when z is true and for "walk/from_45" when z is
     * false, and null in every other case.
     */
    override fun adjustWalkAnim(walkAnim: String, z: Boolean): String? {
        return when (walkAnim) {
            "walk/90", "walk/from_90" -> null
            "walk/45" -> if (z) this.moveModeName + "/45_to_90" else null
            "walk/from_45" -> if (z) null else this.moveModeName + "/from_45_to_from_90"
            else -> null
        }
    }

    override fun update2(delta: Long) {
        super.update2(delta)
        val deltaSeconds = delta * 0.001f
        
        when (this.currentState) {
            1001 -> {
                // Direction 2 pushes toward +x and any other direction toward −x; stopping uses a
                // rate of 4 where starting a run uses 2.
                this.applyForce(Point2((if (this.direction == 2) 1 else -1) * this.speedBase, 0f), 4f, deltaSeconds)
                val entry = this.trackEntries[0]
                if (entry == null || entry.isComplete) {
                    this.setState(3)
                }
            }
            1002 -> {
                this.applyForce(Point2((if (this.direction == 2) 1 else -1) * this.speedBase, 0f), 2f, deltaSeconds)
                val entry = this.trackEntries[0]
                if (entry == null || entry.isComplete) {
                    this.setState(3)
                }
            }
            1000 -> {
                // A turn brakes toward zero force; when the animation ends the facing flips and
                // velocity is reset to the new direction.
                this.applyForce(Point2(0f), 4f, deltaSeconds)
                val entry = this.trackEntries[0]
                if (entry == null || entry.isComplete) {
                    this.setDirectionIndex(StateUtil.opposite(this.direction))
                    this.velocity.x = 0f
                    this.velocity.y = 0f
                    this.velocity.z = 0f
                    // The x velocity becomes sign × speedBase / walkSpeed, and in walk mode it is
                    // then scaled by speedS.
                    this.velocity.x = StateUtil.directionSign(this.direction) * this.speedBase / this.walkSpeed
                    if (this.moveModeName == "walk") {
                        this.velocity.x = this.velocity.x * this.speedS
                    }
                    this.updateDirection()
                    this.setState(3)
                }
            }
            1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011 -> {
                // The idle states move only while currentSpeedFactor is positive, using walkSpeed
                // as the rate; otherwise they brake with rate 4.
                this.applyForce(Point2((if (this.direction == 2) 1 else -1) * currentSpeedFactor(), 0f), if (currentSpeedFactor() > 0f) this.walkSpeed else 4f, deltaSeconds)
                val entry = this.trackEntries[0]
                if (entry == null || entry.isComplete) {
                    this.setState(3)
                }
            }
            1012 -> {
                if (this.currentCmd == 0) {
                    val tree = this.pathProvider.getNode(8).position
                    // Exponential approach to the tree node, offset 4 in x and using the node's y
                    // as z: at 16 ms per frame exp(−0.064) ≈ 0.938, so about 6% of the gap closes
                    // each frame.
                    this.actor.worldX = tree.x - 4f + (this.actor.worldX - (tree.x - 4f)) * Math.exp((-deltaSeconds * 4f).toDouble()).toFloat()
                    this.actor.worldZ = tree.y + (this.actor.worldZ - tree.y) * Math.exp((-deltaSeconds * 4f).toDouble()).toFloat()
                    val velocity = this.velocity
                    this.velocity = Transform(velocity.x * 0.7f, velocity.y * 0.7f, velocity.z * 0.7f)
                }
                // The block given to stopAndSetState flips the facing when currentCmd is 2.
                this.stopAndSetState(0, deltaSeconds) {
                    if (this.currentCmd == 2) {
                        this.setDirectionIndex(StateUtil.opposite(this.direction))
                        this.updateDirection()
                    }
                }
            }
            1013 -> {
                val trackEntry = checkNotNull(this.trackEntries[0])
                if (trackEntry.isComplete) {
                    this.setState(3)
                } else {
                    // Follow the z-move curves from the start position by the animation's progress.
                    val view = this.landscapeView
                    // The modulo keeps the curve input below 1 even if trackTime runs past the
                    // duration.
                    val position = (trackEntry.trackTime / trackEntry.trackDuration) % 1f
                    val transformDelta = this.zMoveTransformZ.evaluate(position)
                    
                    this.actor.worldZ = (
                        view.mapZ(this.startPosition.y) +
                        (view.mapZ((this.startPosition.y + this.zMoveOffset.y)) - view.mapZ(this.startPosition.y)) * transformDelta
                    )
                    
                    // worldZ is set first because mapX takes the new worldZ, so swapping these two
                    // steps would place x at the old depth.
                    val transformX = this.zMoveTransformX.evaluate(position)
                    this.actor.worldX = (
                        view.mapX(this.startPosition.x + this.zMoveOffset.x * transformX, this.actor.worldZ)
                    )
                }
            }
        }

        // While the timer is positive, worldZ eases toward zMoveTargetZ at rate 2 on top of
        // whatever the state above did.
        if (this.zMoveTimer > 0f) {
            this.zMoveTimer -= deltaSeconds
            this.actor.worldZ = this.zMoveTargetZ + (this.actor.worldZ - this.zMoveTargetZ) * Math.exp((-deltaSeconds * 2f).toDouble()).toFloat()
        }
        
        this.clampToGround()
    }

    override fun getIdleAnimNames(): Set<String> {
        // Only the up, down and down-turn tree animations count as idle; "idle/tree_idle" and the
        // walk tree clip do not.
        return super.getIdleAnimNames() + setOf(this.treeAnimations[0], this.treeAnimations[2], this.treeAnimations[3])
    }

    protected fun setZMoveTimer(timer: Float) {
        this.zMoveTimer = timer
    }

    protected fun setZMoveTargetZ(targetZ: Float) {
        this.zMoveTargetZ = targetZ
    }

    /**
     * worldZ is capped at the projected extent only when hitTest returns 2 and that extent is at
     * least 0.1.
     */
    private fun clampToGround() {
        val position = this.posWS
        if (hitTest(this.pathProvider, position) != 2) {
            return
        }
        val extent = this.pathProvider.project(position)
        if (extent.y < 0.1f) {
            return
        }
        this.actor.worldZ = min(this.actor.worldZ, extent.y)
    }

    companion object
}
