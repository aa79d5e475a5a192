/*
 * Runs a walking character's Spine animation on top of WalkerActor: track 0 holds the body clip,
 * tracks 1 and 2 the hand clips, and tracks 3 and 4 the head clips. Every track-0 play passes
 * through the playAnimation override. That override derives the hand clip paths from the body clip
 * and the hand state set by attachItemToHand, adds footstep sounds, and restarts head animation
 * when the body clip moves to a new hand folder. setState and update2 add states 500 to 502, which
 * walk the actor to or from the door node of pathProvider while the house spine plays its matching
 * clip. onChangeDirection2 mirrors attached items and hand clips between left and right when the
 * character flips.
 */
package scene.landscape

import animations.AnimationNames
import app.actor.LandscapeSpineActor
import core.DebugFlags
import core.StateUtil
import core.Logger
import geom.Point2
import geom.Transform
import core.FloatRange
import util.RandomUtils
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.spine.SpineTrackEntry
import text.Format
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin
import kotlin.random.Random

/**
 * Subclasses supply the home-in and home-out clip pairs and the onHomeIn reaction, and may
 * override mapRotationAnim, canAttachItem and getRandomDelay.
 */
abstract class CharacterActor : WalkerActor {
    /**
     * Hand mode set by attachItemToHand: the hand argument, or 2 once a hand-0 call leaves both
     * hands enabled. In resolveHandTrack, 0 selects carry clips, 2 a single two-handed carry on
     * track 1, and any other value the lowered clips. States 2 and 3 also block
     * onChangeDirection2.
     */
    private var myHandState = 0
    /**
     * While true, onChangeDirection2 returns at once, so attachments and hand clips keep their
     * side.
     */
    private var myIsChangeLocked = false
    /**
     * Slot and bone used by attachItemToHand for hand 3, set by setSlotAndBone. clearItem also
     * empties this slot.
     */
    private var mySlotName: String? = null
    private var myBoneName: String? = null
    /**
     * updateHeadTracking lowers this by its dt, and at zero or below the head falls back to RANDOM
     * glances.
     */
    private var myThinkCountdown = 0
    /**
     * Actor the head follows in TARGET mode. It changes only through setHeadVariation and reset.
     */
    protected var targetActor: Actor2d? = null
        private set
    /**
     * In state 500, track times up to this value keep pulling the actor toward the door. Later
     * times pin it behind the floor.
     */
    protected var blendLimit = 1f
    /**
     * State 501 ends once the track time passes the clip duration minus this margin.
     */
    private var myExitMargin = .1f
    /**
     * Track time after which state 501 moves the actor behind the floor.
     */
    private var myExitTime = 1f
    /**
     * Whether hand index 0 (track 1) and index 1 (track 2) play. attachItemToHand sets these
     * flags, clearItem clears them, and onChangeDirection2 swaps them.
     */
    private val myHandEnabled = arrayOf(false, false)

    /**
     * NONE - head animation is off, RANDOM - interval random animation is on, RANDOM_FORWARD - complicated turn head
     * animation is on, TARGET - head is tracking the targetActor.
     */
    private var myHeadCode = HeadVariationType.RANDOM
    /**
     * Blend that getBlendDuration returns for head clips and for most head turns.
     */
    private var myDefaultBlend = .3f
    /**
     * Actors that separateNeighbors pushes apart from this one along x.
     */
    protected val nearbyActors = ArrayList<LandscapeSpineActor>()

    enum class HeadVariationType {
        NONE, RANDOM, RANDOM_FORWARD, TARGET
    }

    /**
     * The flip side comes from the animation, and the walk clips are set up before the first play.
     */
    constructor(id: String, actor: LandscapeSpineActor, skeletonScale: Int) : super(id, actor, skeletonScale) {
        inertiaDelay = 10f
        flipMode = FlipMode.BY_ANIMATION
        walkAnimSetup()
    }

    /**
     * Matches clips that change side during playback. onChangeDirection2 plays these once with
     * force instead of looping them.
     */
    private fun isSideTransition(animation: String): Boolean {
        return animation.contains("left_to_right") || animation.contains("right_to_left")
    }

    /**
     * Plays a random head_left or head_right clip on track 3 under the head folder of the body
     * clip, and re-queues itself on completion. This gives an endless series of glances while
     * isRunning holds. With isTransition true the clip replaces the current one; otherwise it is
     * appended. If the clip does not exist, track 3 stops. Track 4 always stops.
     */
    private fun playHeadAnimation(isTransition: Boolean) {
        if (!isRunning) {
            return
        }
        // Body clips with no head mapping fall back to the straight-ahead set. For example,
        // 'walk/90' gives 'tracks/head2/90/', and unknown clips give 'tracks/head2/0/'.
        val base = resolveHeadBasePath(trackAnimations[0]) ?: "tracks/head2/0/"
        val name = base + listOf("head_left", "head_right").random(Random)
        if (spine.state.hasAnimation(name)) {
            // The delay key is the first path segment of the current head clip, e.g. 'tracks' for
            // 'tracks/head2/0/head_left'.
            val headAnim = trackAnimations[3].substringBefore('/')
            spine.state.addEmptyAnimation(3, .08f, getRandomDelay(headAnim))
            val entry = super.playAnimation(3, name, false, !isTransition, false, getRandomDelay("head"))
            if (entry == null) return
            // Re-entering with false appends the next glance after this one, which keeps the cycle
            // going.
            entry.runOnComplete { playHeadAnimation(false) }
        }
        else {
            // A missing clip under the default folder stays silent; only other folders log a
            // warning.
            if (base != "tracks/head2/0/") {
                if (!spine.state.hasAnimation(name)) Logger.warning("=== ${actor.name}: Head animation not found: $name")
            }
            super.stopAnimation(3, .08f)
        }
        super.stopAnimation(4, .08f)
    }

    /**
     * Chains the head-turn clips of AnimationNames.headTurns on track 3. It first turns from the
     * current clip to index 1, then to a random one of indices 0, 2 or 3, and restarts itself when
     * that finishes. Index 3 is reached only through index 2, and left through index 2 as well.
     */
    private fun playHeadTurnSequence() {
        if (!isRunning) {
            return
        }
        val VARIATIONS = AnimationNames.headTurns
        val variant1 = VARIATIONS[1]
        // Indices 0, 2 and 3 are equally likely; index 1 is never the second target.
        val variant2 = when (random.nextInt(3)) {
            0 -> VARIATIONS[0]
            1 -> VARIATIONS[2]
            else -> VARIATIONS[3]
        }
        // If track 3 holds none of indices 0, 2 or 3, the turn to index 1 is skipped and the chain
        // starts at the second target.
        val currentTransition = trackAnimations[3]
        if (currentTransition == VARIATIONS[0]) {
            super.playAnimation(3, variant1, false, true, false, getRandomDelay(currentTransition))
        }
        else if (currentTransition == VARIATIONS[2]) {
            super.playAnimation(3, currentTransition, false, true, true, getRandomDelay(currentTransition))
            super.playAnimation(3, variant1, false, true, false, 0f)
        }
        else if (currentTransition == VARIATIONS[3]) {
            super.playAnimation(3, currentTransition, false, true, true, getRandomDelay(currentTransition))
            super.playAnimation(3, VARIATIONS[2], false, true, true, 0f)
            super.playAnimation(3, variant1, false, true, false, 0f)
        }
        val entry: SpineTrackEntry?
        if (variant2 == VARIATIONS[0] || variant2 == VARIATIONS[2]) {
            entry = super.playAnimation(3, variant2, false, true, false, getRandomDelay(variant1))
        }
        else if (variant2 == VARIATIONS[3]) {
            super.playAnimation(3, VARIATIONS[2], false, true, false, getRandomDelay(variant1))
            entry = super.playAnimation(3, variant2, false, true, false, 0f)
        }
        else entry = null
        // Every variant2 matches one branch, so this throws IllegalStateException only when the
        // final play returned null.
        checkNotNull(entry)

        entry.runOnComplete {
            playHeadTurnSequence()
        }

        super.stopAnimation(4, .08f)
    }

    /**
     * Drives TARGET mode. Each call takes dt off the think countdown and, once it runs out,
     * switches back to RANDOM glances. While a target is set, it blends head_left or head_right on
     * track 4. The weight comes from the angle between a point 50 units above the actor and the
     * target, measured against the head angle of the body clip.
     */
    private fun updateHeadTracking(dt: Int) {
        myThinkCountdown -= dt
        if (myThinkCountdown <= 0) {
            setHeadVariation(HeadVariationType.RANDOM)
            playHeadAnimation(true)
        }
        // setHeadVariation above clears the target, so once the countdown expires this returns and
        // tracking stops.
        val targetActor = targetActor ?: return
        val base = resolveHeadBasePath(trackAnimations[0]) ?: "tracks/head2/0/"
        val headMax = getAngleByAnimation(trackAnimations[0])
        // A body clip with a zero head angle uses 30 degrees instead.
        val headAngle = if (abs(headMax) < 1e-6f) 30 else headMax
        val pos = toImageSpace(posWS.add(Point2(0f, 50f)))
        val delta = toImageSpace(Point2(targetActor.worldX, targetActor.worldZ)).sub(pos).normalize()
        // Mirrors x by facing, so the angle is measured in the direction the character looks.
        delta.x *= StateUtil.directionSign(direction).toFloat()
        val angle = atan2(delta.y.toDouble(), delta.x.toDouble()).toFloat()
        // Converts radians to degrees, subtracts the head angle, and scales so that 45 degrees of
        // difference gives full weight, clamped to -1..1. For example, 30 degrees with headAngle
        // 30 gives 0, and 75 degrees gives 1.
        val s = min(max((angle * 57.29578f - headAngle) / 45f, -1f), 1f)
        // A positive s picks head_left; zero or negative picks head_right.
        val side = if (s > .0f) 0 else 1
        val animation = base + arrayOf("head_left", "head_right")[side]
        if (trackAnimations[4] != animation) {
            super.playAnimation(4, animation, false, false, false, .0f)
        }
        // The clip weight is |s|, so it reaches zero when the target lies exactly at the head
        // angle.
        trackEntries[4]?.setAlpha(abs(s))
    }

    /**
     * Maps a body clip and hand index to a hand-track clip path, or "" when the hand is off or has
     * no clip. suffix serves ordinary clips and suffix2 the rotation clips, which in carry mode
     * need the side-change variants. For example, hand state 0, index 1 and 'walk/45' give
     * 'tracks/hand/45/hand_carry_right'.
     */
    private fun resolveHandTrack(animation: String, index: Int): String {
        if (!myHandEnabled.get(index)) return ""
        val suffix: String
        val suffix2: String
        when (myHandState) {
            0 -> {
                suffix = if (index == 0) "hand_carry_left" else "hand_carry_right"
                suffix2 = if (index == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            }
            2 -> {
                // A two-handed carry plays one clip on the first hand track, and the second hand
                // gets "".
                suffix = if (index == 0) "hand_carry" else ""
                suffix2 = if (index == 0) "hand_carry" else ""
            }
            else -> {
                suffix = if (index == 0) "hand_lowered_left" else "hand_lowered_right"
                suffix2 = if (index == 0) "hand_lowered_left" else "hand_lowered_right"
            }
        }
        if (suffix.isEmpty() && suffix2.isEmpty()) return ""
        return when {
            animation == "bench/bench_sit" -> "tracks/hand/0/$suffix"
            animation == "home_in/default" -> "tracks/hand/home_in/$suffix"
            animation == "home_out/default" -> "tracks/hand/home_out/$suffix"
            animation == AnimationNames.homeIns[0] -> "tracks/hand/home_in_scene/$suffix"
            animation == AnimationNames.homeIns[1] || animation == AnimationNames.homeIns[2] -> "tracks/hand/home_in_direct/$suffix"
            animation == AnimationNames.poses[0] ||
                animation == AnimationNames.poses[1] ||
                animation == AnimationNames.poses[2] -> "tracks/hand/0/$suffix"
            // This home-out clip always uses the right-hand carry clip, whatever the hand state.
            animation == AnimationNames.homeOuts[1] -> "tracks/hand/home_out/hand_carry_right"
            animation == "rotation/0" -> "tracks/hand/rotation/$suffix2"
            animation == "rotation/45" -> "tracks/hand/rotation_45/$suffix2"
            animation == "rotation/from_45" -> "tracks/hand/rotation_from_45/$suffix2"
            else -> {
                // Body clips with no known hand folder produce no hand track.
                val resolved = resolveHandBasePath(animation) ?: return ""
                resolved + suffix
            }
        }
    }

    /**
     * Hand folder for a body clip; walk clips map by their suffix, e.g. 'walk/0_to_45' to
     * 'tracks/hand/0_to_45/'. playAnimation also compares these folders to decide whether to
     * restart head animation.
     */
    private fun resolveHandBasePath(animation: String): String? = when {
        animation == AnimationNames.homeIns[0] -> "tracks/hand/home_in_scene/"
        animation == AnimationNames.homeIns[1] -> "tracks/hand/home_in_direct/"
        animation == "rotation/0" -> "tracks/hand/rotation/"
        animation == "rotation/45" -> "tracks/hand/rotation_45/"
        animation == "rotation/from_45" -> "tracks/hand/rotation_from_45/"
        animation.startsWith("walk/") -> "tracks/hand/${animation.substringAfter("walk/")}/"
        else -> null
    }

    /**
     * Head folder for a body clip, grouped by walk angle. Callers substitute 'tracks/head2/0/' for
     * null.
     */
    private fun resolveHeadBasePath(animation: String): String? = when {
        animation == AnimationNames.homeIns[0] -> "tracks/head2/0/"
        animation == AnimationNames.homeIns[1] -> "tracks/head2/0/"
        animation == "walk/0" -> "tracks/head2/0/"
        animation == "walk/0_to_45" -> "tracks/head2/45/"
        animation == "walk/90_to_90" -> "tracks/head2/45/"
        animation == "walk/45" -> "tracks/head2/45/"
        animation == "walk/45_to_90" -> "tracks/head2/90/"
        animation == "walk/90" -> "tracks/head2/90/"
        animation == "walk/from_45" -> "tracks/head2/from_45/"
        animation == "walk/from_90" -> "tracks/head2/from_90/"
        else -> null
    }

    protected fun hasAnyHandEnabled(): Boolean {
        return myHandEnabled.get(0) || myHandEnabled.get(1)
    }

    /**
     * States below 500 go to WalkerActor unchanged. For 500 to 502, the state and stage are stored
     * and traceList is cleared before the per-state setup.
     */
    override fun setState(state: Int, stage: Int) {
        if (state < 500) {
            super.setState(state, stage)
            return
        }

        currentState = state
        currentCmd = stage

        traceList.clear()
        when (currentState) {
            // HOME_IN: if the character does not face direction 1, it first turns by playing
            // walk/0 and calls onHomeIn when that finishes. Otherwise onHomeIn runs at once.
            500 -> {
                if (direction != 1) {
                    setDirectionIndex(1)
                    walkAnimSetup()
                    playWithCallback(true, "walk/0") {
                        updateDirection()
                        onHomeIn()
                    }
                }
                else {
                    onHomeIn()
                }
            }
            // HOME_OUT: places the actor at the door node, 3 behind FLOOR_Z_POS and fully visible.
            // It then starts the home-out clip alongside the house spine's matching clip, followed
            // by the house's looping idle. Stage 1 is passed to getHomeOutAnimation as true.
            501 -> {
                setDirectionIndex(2)
                updateDirection()
                val door = pathProvider.getNode(2).position
                actor.worldX = door.x
                actor.worldY = .0f
                actor.worldZ = LandscapeScene.FLOOR_Z_POS - 3f
                spine.alpha = 1f
                val homeOut = getHomeOutAnimation(this.currentCmd == 1)
                playAnimation(0, homeOut.first, false, false)
                landscapeModel.houseSpine.setAnimation(homeOut.second, timeScale)
                landscapeModel.houseSpine.addAnimation("idle", timeScale, true)
            }
            // TURN: stage 1 targets direction 2 and any other stage direction 1. After the turn,
            // or at once if already facing that way, control goes to WalkerActor state 3.
            502 -> {
                spine.alpha = 1f
                val d = if (stage == 1) 2 else 1
                if (direction != d) {
                    setDirectionIndex(d)
                    walkAnimSetup()
                    playWithCallback(true, "walk/0") {
                        updateDirection()
                        // The switch to state 3 is posted through the landscape thread controller
                        // rather than made inside the animation callback.
                        landscape.threadController.post {
                            super.setState(3, 0)
                        }
                    }
                }
                else {
                    super.setState(3, 0)
                }
            }
        }
    }

    /**
     * Mirrors the character on a flip. Items on object_l move to object_r and back and are
     * re-attached to the skeleton, while items on other slots stay put. With swapAnimations the
     * hand clips swap too: names are mirrored by Format.swapSide, the old tracks stop, the enabled
     * flags swap, and each enabled hand replays the mirrored clip.
     */
    override fun onChangeDirection2(swapAnimations: Boolean) {
        if (myHandState == 2 || myHandState == 3 || myIsChangeLocked) {
            return
        }

        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===${actor.name}.onChangeDirection(swapAnimations=$swapAnimations)")

        for (att in attachments.entries) {
            // Kept so the skeleton can be removed from the slot it occupied before the swap.
            val oldSlot = att.value.slot
            if (att.value.slot == "object_l" && att.value.bone == "object_l") {
                att.value.slot = "object_r"
                att.value.bone = "object_r"
            }
            else if (att.value.slot == "object_r" && att.value.bone == "object_r") {
                att.value.slot = "object_l"
                att.value.bone = "object_l"
            }
            else {
                continue
            }

            if (DebugFlags.isDebug && isLogEnabled) Logger.info("===${actor.name}.attachItemToHand(slot=${att.value.slot} bone=${att.value.bone} angle=${att.value.angBias})")

            val obj = att.value.obj
            // Attachments without an object get only their slot renamed.
            if (obj == null) {
                continue
            }

            spine.removeSkeletonFromSlot(oldSlot)
            spine.attachSkeletonToSlot(
                att.value.slot,
                att.value.bone,
                att.value.mass,
                att.value.scale,
                att.value.angBias,
                att.value.sx,
                att.value.sy,
                att.value.x,
                att.value.y,
                att.value.mixDuration,
                att.value.discardSlot,
                obj
            )
        }

        if (swapAnimations) {
            // Reversed order: index 0 takes track 2's clip and index 1 takes track 1's, matching
            // the hand flags swapped below.
            val animations = arrayOf(trackAnimations[2], trackAnimations[1])
            for (i in animations.indices) {
                animations[i] = Format.swapSide(animations[i])
            }

            isSwapping = true

            for (i in 0..1) {
                if (myHandEnabled[i]) {
                    stopAnimation(i + 1, .0f)
                }
            }

            val temp = myHandEnabled[1]
            myHandEnabled[1] = myHandEnabled[0]
            myHandEnabled[0] = temp

            for (i in 0..1) {
                if (myHandEnabled[i]) {
                    val isTransition = isSideTransition(animations[i])
                    // Side-change clips play once and forced; all others loop.
                    playAnimation(i + 1, animations[i], !isTransition, false, isTransition)
                }
            }

            isSwapping = false
        }
    }

    /**
     * Removes the custom-slot, hand and center attachments, drops the itemName record and disables
     * both hands. myHandState is left unchanged.
     */
    fun clearItem(itemName: String) {
        mySlotName?.let {
            spine.removeSkeletonFromSlot(it)
        }
        spine.removeSkeletonFromSlot("object_l")
        spine.removeSkeletonFromSlot("object_r")
        spine.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
        myHandEnabled[0] = false
        myHandEnabled[1] = false
    }

    /**
     * Only track 0 gets extra work: footsteps, both hand tracks and the head tracks follow the
     * body clip. Other tracks pass straight to WalkerActor.
     */
    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, append: Boolean, force: Boolean, blend: Float): SpineTrackEntry? {
        // Captured before the play so the old and new hand folders can be compared below.
        val prevName = trackAnimations[trackIndex]

        val entry = super.playAnimation(trackIndex, name, loop, append, force, blend)

        if (trackIndex == 0) {
            // Clips of the current move mode play one of footsteps1.ogg to footsteps7.ogg on each
            // type-5 'step' event.
            if (entry != null && name.startsWith("$moveModeName/")) {
                entry.setListener { _, type, _, eventName ->
                    if (type == 5 && eventName == "step") {
                        playSound("footsteps${random.nextInt(7) + 1}.ogg")
                    }
                }
            }

            val handCount = 2
            var i = 0
            while (i < handCount) {
                val handTrack = resolveHandTrack(name, i)
                // idx copies i so that the listener below uses this iteration's hand index.
                val idx = i
                // A failed body play, or a hand with no clip, fades that hand track out over 0.2.
                if (entry == null || handTrack == "") {
                    stopAnimation(i + 1, .2f)
                }
                else {
                    if (append) {
                        // hand tracks start once the main track reports event type 0
                        entry.setListener { _, type, _, _ ->
                            if (type == 0) {
                                super@CharacterActor.playAnimation(idx + 1, handTrack, loop, false, force, blend)
                            }
                        }
                    }
                    else {
                        super.playAnimation(i + 1, handTrack, loop, false, force, blend)
                    }
                }
                i++
            }

            // Head animation restarts only when track 3 is empty or the body moved to another hand
            // folder, e.g. 'walk/0' to 'walk/45'. NONE and TARGET start nothing here. Rotation
            // clips, named transitions and failed plays stop both head tracks.
            if (entry != null && canAttachItem(name)) {
                val oldBase = resolveHandBasePath(prevName)
                val newBase = resolveHandBasePath(name)
                if (trackAnimations[3].length == 0 || oldBase != null && newBase != null && newBase != oldBase) {
                    when (myHeadCode) {
                        HeadVariationType.NONE -> {}
                        HeadVariationType.RANDOM -> playHeadAnimation(true)
                        HeadVariationType.RANDOM_FORWARD -> playHeadTurnSequence()
                        HeadVariationType.TARGET -> {}
                    }
                }
            }
            else {
                stopAnimation(3, .08f)
                stopAnimation(4, .08f)
            }
        }

        return entry
    }

    /**
     * Pushes this actor and each neighbour apart along x when they are within 1 unit in z and
     * closer than 40 in x. The overlap share moved is 1 - e^(-delta/2), split evenly. For example,
     * delta 2 gives about 0.63, so an overlap of 20 moves each actor about 6.3. Actors at exactly
     * the same x (dx 0) do not move.
     */
    protected fun separateNeighbors(delta: Float) {
        for (nearbyActor in nearbyActors) {
            if (abs(actor.worldZ - nearbyActor.worldZ) > 1) continue
            val dx = nearbyActor.worldX - actor.worldX
            val actualOverlap = 40f - abs(dx)
            if (actualOverlap > 1e-6f) {
                val dr = 1f - kotlin.math.exp(-delta * .5f)
                val ds = actualOverlap * dr * (sign(dx) * .5f)
                actor.worldX -= ds
                nearbyActor.worldX += ds
            }
        }
    }

    /**
     * Checks the rules in order and the first match wins; anything unmatched goes to WalkerActor.
     * For example, 'tracks/hand/0/hand_carry_right' to 'tracks/hand/0/hand_carry_left' gives 0,
     * while entering any other carry or lowered hand clip gives 0.3.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (isBlendDisabled) return 0f
        if (cur.startsWith("tracks/hand/") || next.startsWith("tracks/hand/")) {
            // Starting or ending a hand carry from or to an empty track cuts with no blend.
            if (cur.length == 0 || next.length == 0) if ((cur + next).contains("hand_carry")) return 0f
        }
        if (cur.startsWith("rotation_walk/") && cur.contains("_to_") || next.startsWith("rotation_walk/") && next.contains("_to_")) return .1f
        // Leaving rotation/0 for a clip that is not a rotation blends over 0.3.
        if (cur == "rotation/0") if (!next.startsWith("rotation/")) return .3f
        if (next.startsWith("home_in/")) return .3f
        if (cur.contains("/hand_carry_right") && next.contains("/hand_carry_left")) return 0f
        if (cur.contains("/hand_carry_left") && next.contains("/hand_carry_right")) return 0f
        if (next.contains("/hand_carry") || next.contains("/hand_lowered")) return .3f
        if (next.contains("home_out/") || next == "home_out") return 0f
        if (next.endsWith("/head") || next.endsWith("/head_left") || next.endsWith("/head_right")) return myDefaultBlend
        return if (next in AnimationNames.headTurns) {
            // The index-3 head turn cuts in with no blend.
            if (next == AnimationNames.headTurns[3]) .0f else myDefaultBlend
        }
        else super.getBlendDuration(cur, next)
    }

    /**
     * Starts from an array of four ones and four zeros, lets the view context adjust it for the
     * actor's distance, then applies it to the spine.
     */
    fun resetColorTransform() {
        val colorTransform = floatArrayOf(1f, 1f, 1f, 1f, .0f, .0f, .0f, .0f)
        landscapeView.context.computeColorTransform(colorTransform, actor.distanceMeters)
        spine.setColorTransform(colorTransform)
        spine.applyColorTransform()
    }

    /**
     * Replaces mode, target and countdown together; omitting the target clears it. The mode takes
     * effect on the next track-0 play, or for TARGET on the next update2.
     */
    fun setHeadVariation(type: HeadVariationType, target: Actor2d? = null, thinkCountdown: Int = Integer.MAX_VALUE) {
        myHeadCode = type
        targetActor = target
        myThinkCountdown = thinkCountdown
    }

    protected fun setChangeLocked(value: Boolean) {
        myIsChangeLocked = value
    }

    protected fun setExitMargin(value: Float) {
        myExitMargin = value
    }

    protected fun setExitTime(value: Float) {
        myExitTime = value
    }

    protected fun setSlotAndBone(slotName: String, boneName: String) {
        this.mySlotName = slotName
        this.myBoneName = boneName
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            500 -> "HOME_IN"
            501 -> "HOME_OUT"
            502 -> "TURN"
            else -> super.getStateName(state)
        }
    }

    /**
     * Also restores the color transform and drops the head target. The head mode and countdown are
     * kept.
     */
    override fun reset() {
        super.reset()
        resetColorTransform()
        targetActor = null
    }

    /**
     * With flag bit 1 set, the actor starts visible where it stands. Otherwise it starts invisible
     * at the door node, 2 further in z, before WalkerActor's positioning runs.
     */
    override fun positionAtStart() {
        if (hasFlagBit(1)) spine.alpha = 1f
        else {
            val root = pathProvider.getNode(2)
            root?.let { point ->
                actor.worldX = point.position.x
                actor.worldZ = point.position.y + 2f
            }
            spine.alpha = .0f
        }

        super.positionAtStart()
    }

    /**
     * After WalkerActor's update, states 500 and 501 advance the door walk each frame. Head tracks
     * are then updated or stopped depending on whether the body clip can hold items.
     */
    override fun update2(timeSpan: Long) {
        super.update2(timeSpan)

        when (currentState) {
            500 -> {
                val entry = trackEntries[0]
                // With no body clip there is nothing to follow, so the state ends.
                if (entry == null) {
                    setState(3)
                }
                else {
                    var f = .0f
                    val anim = entry.animationName
                    // Only the shared home-in clips or this character's own drive the pull; any
                    // other clip leaves f at 0.
                    if (anim in (AnimationNames.homeIns + getHomeInAnimation().first)) {
                        f = entry.trackTime
                    }
                    // While f is at most blendLimit, the actor moves the fraction f of the
                    // remaining distance to the door and keeps 1 - f of its velocity. For example,
                    // f 0.25 at x 100 with the door at 200 moves it to 125 with 75% of its
                    // velocity. Afterwards it is pinned 3 behind the floor.
                    if (f <= blendLimit) {
                        f = min(f, 1f)
                        val door = pathProvider.getNode(2).position
                        actor.worldX += (door.x - actor.worldX) * f
                        actor.worldZ += (door.y - actor.worldZ) * f

                        val inertiaFactor = min(max(1f - f, .0f), 1f)
                        val v = velocity
                        velocity = Transform(v.x * inertiaFactor, v.y * inertiaFactor, v.z * inertiaFactor)
                    }
                    else {
                        actor.worldZ = LandscapeScene.FLOOR_Z_POS - 3f
                    }
                    if (entry.isComplete) {
                        setState(3)
                    }
                }
            }
            501 -> {
                val entry = trackEntries[0]
                if (entry == null) {
                    setState(3)
                }
                else {
                    // Past myExitTime the actor sits behind the floor while the clip still plays.
                    if (entry.trackTime > myExitTime) actor.worldZ = LandscapeScene.FLOOR_Z_POS - 5f
                    // Ends myExitMargin before the clip's duration. Stage 1 also turns the actor
                    // to face direction 1.
                    if (entry.isComplete || entry.trackTime > entry.trackDuration - myExitMargin) {
                        actor.worldZ = LandscapeScene.FLOOR_Z_POS - 5f
                        if (currentCmd == 1) {
                            setDirectionIndex(1)
                            updateDirection()
                        }
                        setState(3)
                    }
                }
            }
        }

        // Only TARGET needs work every frame; the random modes run from completion callbacks.
        if (canAttachItem(trackAnimations[0])) {
            when (myHeadCode) {
                HeadVariationType.NONE -> {}
                HeadVariationType.RANDOM -> {}
                HeadVariationType.RANDOM_FORWARD -> {}
                HeadVariationType.TARGET -> updateHeadTracking(timeSpan.toInt())
            }
        }
        else {
            stopAnimation(3, .08f)
            stopAnimation(4, .08f)
        }
    }

    /**
     * Character clip and house-spine clip for leaving home, played together by state 501.
     */
    abstract fun getHomeOutAnimation(entopic: Boolean): Pair<String, String>
    /**
     * The first element counts as a home-in clip for the door pull in update2.
     */
    abstract fun getHomeInAnimation(variation: Int = 0): Pair<String, String>
    /**
     * Called by state 500 once the character faces direction 1.
     */
    abstract fun onHomeIn(isInit: Boolean = false)

    /** The turn clip from the clip [walkAnim] to the side ([toSide]) or back; null turns at once. */
    open fun mapRotationAnim(walkAnim: String, toSide: Boolean): String? = null

    /** The characters turn by their state 502. */
    override fun getTurnState(): Int = 502

    /**
     * Rotation clips and named transitions cannot hold items, and playAnimation and update2 stop
     * the head tracks for them.
     */
    protected open fun canAttachItem(baseAnim: String): Boolean {
        return !baseAnim.startsWith("rotation/") && !isNamedTransition(baseAnim)
    }

    /**
     * This version ignores headAnim and returns a random delay between 1 and 2.
     */
    protected open fun getRandomDelay(headAnim: String): Float {
        return RandomUtils.randomInRange(FloatRange(1.0f, 2.0f))
    }

    /**
     * Attaches a skeleton actor, or a named item when attachItem is null, to a slot and records
     * the hand state. Hand 2 uses center_obj, hand 3 the slot and bone from setSlotAndBone, and
     * other hands object_l or object_r by id. Ordinary hands rotate the caller's offset in place
     * by an extra 90 degrees. For example, offset (10, 0) with angleOffset 0 becomes about (0,
     * 10).
     */
    fun attachItemToHand(
        id: Int,
        hand: Int,
        itemName: String,
        attachItem: Actor2d?,
        scaleX: Float,
        scaleY: Float,
        offset: Point2 = Point2(0f),
        startOffset: Point2 = Point2(0f),
        pivotOffsetX: Float = 0f,
        angleOffset: Float = 0f
    ) {
        val slot = when (hand) {
            // For hand 2, only id 0 names a slot; other ids give an empty name.
            2 -> if (id == 0) "center_obj" else "" // Entire body attachment
            3 -> mySlotName
            else -> if (id == 0) "object_l" else "object_r"
        } ?: throw IllegalStateException("Required value was null.")

        val boneName = when (hand) {
            2 -> if (id == 0) "center_obj" else ""
            3 -> myBoneName
            else -> if (id == 0) "object_l" else "object_r"
        } ?: throw IllegalStateException("Required value was null.")

        val angle = angleOffset + if (hand == 2 || hand == 3) .0f else 90f

        // Degrees to radians.
        val rad = angle * 0.017453292f
        val cosA = cos(rad)
        val sinA = sin(rad)

        val originalX = offset.x
        val originalY = offset.y

        offset.x = originalX * cosA - originalY * sinA
        offset.y = originalX * sinA + originalY * cosA

        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===${actor.name}.attachItemToHand(slot=$slot bone=$boneName item=$itemName angle=$angle)")

        if (attachItem != null) {
            // Skeleton attachments must be LandscapeSpineActor; any other Actor2d throws.
            if (attachItem !is LandscapeSpineActor) throw IllegalStateException("Check failed.")
            attachSkeletonToSlot(
                slot,
                boneName,
                scaleX,
                scaleY,
                angle,
                startOffset.x,
                startOffset.y,
                offset.x,
                offset.y,
                pivotOffsetX,
                true,
                attachItem
            )
        }
        else {
            attachItemToSlot(
                slot,
                boneName,
                scaleX,
                scaleY,
                angle,
                startOffset.x,
                startOffset.y,
                offset.x,
                offset.y,
                pivotOffsetX,
                true,
                itemName
            )
        }

        // id indexes myHandEnabled, so only 0 and 1 are valid.
        myHandEnabled[id] = true
        // Hand 0 with both hands enabled becomes state 2: attaching id 0 and then id 1 with hand 0
        // gives 0 and then 2.
        myHandState = if (hand == 0 && myHandEnabled[0] && myHandEnabled[1]) 2 else hand
    }

    companion object
}
