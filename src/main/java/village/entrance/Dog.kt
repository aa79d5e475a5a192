/*
 * Drives a spine-animated dog on top of WalkerActor. It picks a ground speed from the clip playing
 * on track 0, layers tail clips on track 1 and head clips on track 2, and sets crossfade times
 * between clips. It also runs its own states, numbered from 1000, beside the base ones. Fetch
 * events from landscapeView arrive through onEvent and handleFetchEvent, which queue command
 * sequences. setState starts each custom state, and update2 advances it every frame. The fields
 * fetching, holdingStick, stickAlpha, allowHead and autoAllowHead are shared by these steps.
 * positionAtStart must subscribe to the events before any of them can arrive, and reset
 * unsubscribes.
 */
package village.entrance

import app.actor.LandscapeSpineActor
import geom.Point2
import geom.Transform
import color.ColorUtils
import events.EventBus
import core.StateUtil
import mathutil.MathHelper
import probability.Chance
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.spine.SpineTrackEntry
import app.grandpa.DogFetchGame
import app.grandpa.SceneController
import scene.landscape.WalkerActor
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/**
 * Implements EventListener so that landscapeView can deliver the dog_fetch_* events subscribed in
 * positionAtStart straight to onEvent.
 */
abstract class Dog(actor: LandscapeSpineActor) : WalkerActor("dog", actor), EventListener<EventBus.Event> {
    /**
     * True from dog_fetch_start until dog_fetch_finish. While set, it forces the happy tail and
     * the fetch head set in playAnimation, lets TURN pull worldZ toward the game actor, and makes
     * reset call setPetting on the game.
     */
    private var fetching = false
    /**
     * Set only by state 1037. While true, every new walk, run or stay clip on track 0 re-checks
     * allowHead against the timing of the head clip.
     */
    private var autoAllowHead = false
    /**
     * Armed only by states 1007 and 1028. It is cleared by every custom setState and by a handled
     * catch, so a catch dispatches at most once per arming.
     */
    private var holdingStick = false
    /**
     * Seconds left during which update2 eases worldZ toward zBlendTarget. The easing stops once
     * this drops to zero or below.
     */
    protected var zBlendTime = 0f
    protected var zBlendTarget = 0f
    /**
     * Last alpha written to the stick slot. A value above 0.5 counts as the stick being in the
     * mouth when playAnimation chooses the head clip.
     */
    private var stickAlpha = 0f
    /**
     * Receives a dog_fetch_catch event only when holdingStick was set at the moment of the catch.
     */
    var eventDispatcher = Signal<EventBus.Event>()
        private set

    /**
     * Overwritten with posWS each time the jump state 1007 starts.
     */
    protected var offset = Point2(0f)

    /**
     * Speed follows the clip on track 0 and its progress. With no current track, or no clip name,
     * the speed is 0. Example: during shakes_off the speed stays 0 until 82% of the clip has
     * played, then becomes walkSpeed.
     */
    override fun currentSpeedFactor(): Float {
            val track = spine.state.getCurrent(0) ?: return 0f
            val anim = track.animationName ?: return 0f
            return when(anim) {
                animationNames[6] -> {
                    if (track.trackTime / track.trackDuration > 0.82f) walkSpeed else 0f
                }
                "run/end" -> walkSpeed
                animationNames[3] -> walkSpeed * 0.8f
                "walk/stay" -> 0f
                // Jump speed is runSpeed for the first 4/11 of the clip (about 36%) and walkSpeed
                // afterwards, both scaled by the timeScale of track 0. checkNotNull throws if
                // trackEntries[0] is null even though spine reports a current track.
                animationNames[0] -> {
                    val progress = track.trackTime / track.trackDuration
                    checkNotNull(trackEntries[0]).timeScale * when {
                        progress < 4f / 11f -> runSpeed;
                        else -> walkSpeed
                    }
                }
                "entrance_script/start_run",
                "entrance_script/run",
                "entrance_script/end_run",
                "entrance_script/walking" -> 40f
                "entrance_script/turn_walking_start" -> {
                    // Falls linearly from 40 at the start of the clip to 0 at its end. At half
                    // progress it is 20.
                    40f * (1f - track.trackTime / track.trackDuration)
                }
                else -> super.currentSpeedFactor()
            }
        }


    /**
     * Records the flag and shows or hides the sausage slot through a color transform built from
     * factor 1 or 0.
     */
    private fun setSausageVisible(v: Boolean) {
        sausageVisible = v
        val f = if (v) 1f else 0f
        val c = ColorUtils.createTransform(f)
        spine.setSlotColorTransform("Dog_profile-sausage_1", c)
    }

    private fun setStickAlpha(v: Float) {
        stickAlpha = v
        // Only the fourth entry of the array varies, and it carries stickAlpha.
        spine.setSlotColorTransform("Stick-stick", floatArrayOf(1f, 1f, 1f, stickAlpha, 0f, 0f, 0f, 0f))
    }


    /**
     * Other members refer to these clips by index, in currentSpeedFactor, getBlendDuration,
     * getIdleAnimNames, setState and getAnimDuration. Reordering the array silently changes which
     * clip each of those uses.
     */
    private val animationNames = arrayOf(
        /*0*/"jump/default",
        /*1*/"jump/default_head_jump",
        /*2*/"idle/head_stick_up",
        /*3*/"idle/sniffing",
        /*4*/"idle/scratching_behind_the_ear",
        /*5*/"idle/barks",
        /*6*/"idle/shakes_off",
        /*7*/"idle/seat_start",
        /*8*/"idle/lie_down",
        /*9*/"idle/digs_active",
        /*10*/"idle/digs",
        /*11*/"idle/howls",
        /*12*/"idle/be_friends",
        /*13*/"idle/getting_up",
        /*14*/"idle/eat_sausage")

    /**
     * Starts true, but positionAtStart hides the sausage before the dog is shown.
     */
    private var sausageVisible = true

    /**
     * Resolved again on every access. It is null unless grandpa's script is a SceneController
     * whose current scene is a DogFetchGame, so callers handle null. Only state 1036 requires it.
     */
    private val dogScript: DogFetchGame?
        get() {
            val scriptScene = (landscapeModel.getGrandpa().script as? SceneController)?.currentScene
            return scriptScene as? DogFetchGame
        }

    /**
     * Null whenever dogScript is null.
     */
    private val stickActor: LandscapeSpineActor?
        get() = dogScript?.getStickActor()

    val isFetching: Boolean
        get() = fetching

    /** True while the dog, playing fetch, stands with nothing to do: grandpa may throw again. */
    fun isWaiting(): Boolean = fetching && currentState == 3 && !hasStep { true }

    /**
     * After the base call, if the entry on track 0 changed, this re-picks the layered tail and
     * head. Entries are compared by reference, so replaying the same name into a new entry also
     * triggers the re-pick. The nested calls on tracks 1 and 2 skip this block because their
     * trackIndex is not 0.
     */
    override fun playAnimation(trackIndex: Int, name: String, loop: Boolean, append: Boolean,
                               resetBodyValues: Boolean, timeScale: Float): SpineTrackEntry? {
        val ret: SpineTrackEntry?
        val lastTrack = this.trackEntries[0]
        ret = super.playAnimation(trackIndex, name, loop, append, resetBodyValues, timeScale)
        if (trackIndex == 0 && lastTrack != trackEntries[0]) {
            val picker = Random
            // Pairs a tail clip with its timeScale. When not fetching and the happy tail is drawn,
            // its speed is random in 0.4..0.6.
            val bodyT = if (fetching) {
                Pair("idle/tail_happy", 1f)
            } else {
                listOf(
                    Pair("idle/tail_1", 1f),
                    Pair("idle/tail_2", 1f),
                    Pair("idle/tail_happy", 0.4f + 0.2f * picker.nextFloat())
                ).random(picker)
            }

            // Pairs a head clip name with its loop flag. A stickAlpha above 0.5 forces the looping
            // head_stick, whatever the other flags say.
            val headT = if (stickAlpha > .5f) {
                Pair("idle/head_stick", true)
            } else if (fetching) {
                listOf(
                    "idle/head_2" to false,
                    "idle/head_barks" to false,
                    "idle/head_breath" to false
                ).random(picker)
            } else if (moveModeName == "walk") {
                listOf(
                    "${moveModeName}/default_head" to false,
                    "idle/head_1" to false,
                    "idle/head_2" to false,
                    "idle/head_3" to false,
                    "idle/head_4" to false,
                    "idle/head_5" to false,
                    "idle/head_back_7" to false,
                    "idle/head_back_8" to false,
                    "idle/head_barks" to false,
                    "walk/default_sniff_short" to false,
                    "walk/default_sniff_short2" to false
                ).random(picker)
            } else {
                listOf(
                    "${moveModeName}/default_head" to false,
                    "idle/head_barks" to false
                ).random(picker)
            }

            // trackAnimations[0] now holds the new base clip, and it decides what the two layers
            // do.
            if(setOf("walk/default", "run/default", "walk/stay").contains(trackAnimations[0])) {
                playAnimation(1, bodyT.first, true, false, resetBodyValues)
                trackEntries[1]?.timeScale = bodyT.second

                // The check compares targetSpeed with the ratio of the spine duration of the head
                // clip to its scaled expected duration. Because of the && it can only clear
                // allowHead; state 1032 is what sets it again.
                if (autoAllowHead) {
                    val runSpeed = targetSpeed
                    val d = animSpeedScale * getAnimDuration(2, headT.first)
                    val timeScale = spine.state.getAnimationDuration(headT.first) / d
                    allowHead = allowHead && runSpeed > timeScale
                }
                if (allowHead) {
                    playAnimation(2, headT.first, headT.second, false)
                } else {
                    stopAnimation(2, 0.1f)
                }
            } else if (setOf("run/start", "run/end").contains(trackAnimations[0])) {
                // During run/start and run/end the head layer plays only while the stick is held.
                if (stickAlpha > .5f) {
                    playAnimation(2, headT.first, headT.second, false)
                }
            } else if (trackAnimations[0].startsWith("idle/")) {
                playAnimation(1, bodyT.first, true, false, resetBodyValues)
                stopAnimation(2, 0.3f)
                trackEntries[1]?.timeScale = bodyT.second
            } else if( trackAnimations[0] == animationNames[0]) {
                stopAnimation(1, 0.2f)
                playAnimation(2, animationNames[1], false, false)
            } else if( trackAnimations[0].startsWith("walk/turn")) {
                stopAnimation(1, 0.35f)
                stopAnimation(2)
            } else if( trackAnimations[0] == "run/turn") {
                stopAnimation(1)
                stopAnimation(2)
            } else {
                stopAnimation(2)
            }
        }
        return ret
    }

    /**
     * Gives crossfade seconds between clips, and the first matching rule wins, so the order of
     * rules matters. A current clip from the entrance script, one ending in /turn, or
     * walk/turn_walk_run_walk gets 0. Example: run/default to run/end gives 0.25.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        when {
            cur.startsWith("entrance_script/") -> return 0f
            !cur.endsWith("/turn") && cur != "walk/turn_walk_run_walk" -> {
                when {
                    cur == "walk/stay" && next.startsWith("walk/turn") -> return 0.3f
                    cur == "walk/default" && next.startsWith("walk/turn") -> return 0.1f
                    cur == "run/default" && next == "run/turn" -> return 0.1f
                    cur.startsWith("idle/") && next == "walk/turn_walk_run_walk" -> return 0f
                    cur == "run/start" && next == "run/default" -> return 0.2f
                    cur == "run/default" && next == "run/end" -> return 0.25f
                    cur == "run/end" && next == "walk/stay" -> return 0.25f
                    cur == "run/default" && next == "walk/default" -> return 0.25f
                    cur == "walk/default" && next.startsWith("walk/stay") -> return 0.3f
                    cur == "walk/stay" && next.startsWith("walk/default") -> return 0.6f
                    cur == animationNames[3] && next == "walk/default" -> return 0.1f
                    cur == animationNames[1] && next == "idle/head_stick" -> return 0.2f
                    next == animationNames[1] -> return 0.3f
                    next == animationNames[14] -> return 0.0f
                    cur == "idle/seat" && next == animationNames[0] -> return 0.5f
                    cur.startsWith("idle/") && next == animationNames[0] -> return 0.3f
                    cur.startsWith("idle/") && next == "run/start" -> return 0.3f
                    cur.startsWith("idle/") && next == "walk/default" -> return 0.7f
                    cur == animationNames[0] && next == "run/end" -> return 0.2f
                    next.startsWith("idle/head_stick") -> return 0f
                    // A tail or head layer clip fades over 0.5 s unless an earlier rule matched.
                    // For example, head_stick clips already returned 0 above.
                    next.startsWith("idle/tail_") || next.startsWith("idle/head_") -> return 0.5f
                    else -> return super.getBlendDuration(cur, next)
                }
            }

            else -> return 0f
        }
    }

    /**
     * Maps the custom state numbers to readable names. Any other number defers to the base class.
     */
    override fun getStateName(state: Int): String {
        when(state) {
            1000 -> return "TURN"
            1005 -> return "STOP_RUN"
            1006 -> return "START_RUN"
            1007 -> return "JUMP"
            1008 -> return "PEEING"
            1009 -> return "SIT"
            1010 -> return "SCRATCHING"
            1011 -> return "GETUP"
            1014 -> return "FRIENDS"
            1015 -> return "DIGS1"
            1016 -> return "DIGS2"
            1017 -> return "HOWLS"
            1018 -> return "LIE_DOWN"
            1019 -> return "WALKING_ON_LEGS"
            1022 -> return "BARKS"
            1023 -> return "SHAKES"
            1024 -> return "SNIFF"
            1027 -> return "PUT_STICK"
            1028 -> return "TAKE_STICK"
            1029 -> return "TURN_WALK2RUN"
            1030 -> return "WAIT_TAIL"
            1031 -> return "WAIT_HEAD"
            1032 -> return "ALLOW_HEAD"
            1034 -> return "RUN_TO_OFFSCREEN"
            1035 -> return "RUN_FROM_OFFSCREEN"
            1036 -> return "PET"
            1037 -> return "SET_AUTO_ALLOW_HEAD"
            else -> return super.getStateName(state)
        }
    }

    init {
        directionMode = 2
        speedScale = 1f
        walkSpeed = 100f
        accel = 220f
        turnSpeed = 1f
        runSpeedZ = 1f
        walkSpeedZ = 1f
        runSpeedFactor = 2f
    }

    /**
     * Unsubscribes from the events registered in positionAtStart and re-attaches the stick actor
     * to its slot. If a fetch is running, it calls setPetting(true) on the game.
     */
    override fun reset() {
        super.reset()
        landscapeView.removeListener(this)
        attachActor("stick", "Stick-stick")
        val game = dogScript
        if (fetching && game != null) {
            game.setPetting(true)
        }
    }

    /**
     * Hides the dog (alpha 0) and the sausage before base placement, then subscribes to the eight
     * fetch events that onEvent handles.
     */
    override fun positionAtStart() {
        spine.alpha = 0f
        setSausageVisible(false)
        super.positionAtStart()

        landscapeView.addListener("dog_fetch_start", this)
        landscapeView.addListener("dog_fetch_finish", this)
        landscapeView.addListener("dog_fetch_sausage", this)
        landscapeView.addListener("dog_fetch_jump", this)
        landscapeView.addListener("dog_fetch_catch", this)
        landscapeView.addListener("dog_fetch_throwover_start", this)
        landscapeView.addListener("dog_fetch_go_to_initial", this)
        landscapeView.addListener("dog_fetch_pet", this)

        // Throws IllegalStateException unless actor.scale is within 1e-6 of this constant.
        // dog_fetch_start divides by actor.scale when it attaches the stick.
        check(abs(actor.scale - 0.09374999f) < 1e-6f)
    }

    /**
     * Adds the clips at indices 3 to 13 to the idle set. The jump clips, head_stick_up and
     * eat_sausage are left out.
     */
    override fun getIdleAnimNames(): Set<String> =
        super.getIdleAnimNames() + setOf(
            animationNames[3],
            animationNames[4],
            animationNames[5],
            animationNames[6],
            animationNames[7],
            animationNames[8],
            animationNames[9],
            animationNames[10],
            animationNames[11],
            animationNames[12],
            animationNames[13]
        )

    /**
     * Changed only by state 1032 and by the autoAllowHead check in playAnimation.
     */
    private var allowHead = true
    private val chance = Chance(1)

    /**
     * dt arrives in milliseconds and dtS is capped at 0.1 s, so a 500 ms frame advances every
     * easing step below by only 0.1 s.
     */
    override fun update2(dt: Long) {
        super.update2(dt)
        val dtS = min(dt * 0.001f, 0.1f)
        when (currentState) {
            3 -> super.setState(3, 0)

            // Each of these one-shot clip states hands control to stopAndSetState with target
            // state 0.
            1005, 1006, 1008, 1009, 1010, 1011, 1014, 1015, 1016, 1017, 1018, 1019, 1022, 1023, 1024 -> stopAndSetState(0, dtS)

            1007 -> {
                // The block fires a catch, which acts only while holdingStick is still set from
                // entering 1007.
                stopAndSetState(0, dtS) {
                    handleFetchEvent(EventBus.Event("dog_fetch_catch", this))
                }
            }

            1027 -> {
                val track = checkNotNull(trackEntries[2])
                // Takes the progress within one loop of the head clip, clamped to 0..1, and maps
                // it to alpha through linearStep with edges 0.55 and 0.45. Once alpha falls below
                // 0.5, the world stick is placed at the release offset and shown.
                val anim = min(max((track.trackTime / track.trackDuration) % 1.0f, 0.0f), 1.0f)
                setStickAlpha(MathHelper.linearStep(anim, 0.55f, 0.45f))
                val stick = stickActor
                if (stick != null && stickAlpha < 0.5f) {
                    stick.worldX = actor.worldX + DogFetchGame.STICK_RELEASE_OFFSET.x
                    // X and Z are set relative to the dog, but Y is set to the offset value
                    // directly. Z is one unit beyond the dog's.
                    stick.worldY = DogFetchGame.STICK_RELEASE_OFFSET.y
                    stick.worldZ = actor.worldZ + 1f
                    stick.rotation = 0f
                    stick.isVisible = true
                }
                stopAndSetState(2, dtS) {
                    setStickAlpha(0f)
                }
            }

            1028 -> {
                val track = trackEntries[2]
                val stick = stickActor
                if (track != null && holdingStick && stick != null) {
                    val targetX = actor.worldX + DogFetchGame.IDLE_OFFSET.x
                    // Each frame the gap to the target shrinks by the factor exp(-dtS). With dtS
                    // 0.1, about 90.5% of the gap remains.
                    stick.worldX = targetX + (stick.worldX - targetX) * exp(-dtS * 1f)
                    val targetY = actor.worldY + DogFetchGame.IDLE_OFFSET.y
                    stick.worldY = targetY + (stick.worldY - targetY) * exp(-dtS * 1f)
                    stick.worldZ = actor.worldZ
                    val anim = (track.trackTime / track.trackDuration) % 1.0f
                    setStickAlpha(MathHelper.linearStep(anim, 0.45f, 0.51666665f))
                    // A catch fires once the alpha reaches about 1. The block below fires one too,
                    // but the first handled catch clears holdingStick, so only one is dispatched.
                    if (stickAlpha > 0.9999f) {
                        handleFetchEvent(EventBus.Event("dog_fetch_catch", this))
                    }
                }
                stopAndSetState(2, dtS) {
                    handleFetchEvent(EventBus.Event("dog_fetch_catch", this))
                }
            }

            // For TURN while fetching, worldZ is pulled toward the game actor's z, shifted from -3
            // to +3 as progress runs. zfactor is xDis/100 clamped to 0..1. When xDis is 100 or
            // more, the dog keeps its own z. When xDis is 50, half of the gap remains.
            1000, 1029 -> {
                if (currentState == 1000 && fetching) {
                    val dog = dogScript
                    if (dog != null) {
                        val xDis = Math.abs(actor.worldX - dog.actor.worldX)
                        val zfactor = min(max(xDis / 100f, 0f), 1f)
                        val targetZ = dog.actor.worldZ + (-3f + progress * 6f)
                        actor.worldZ = targetZ + (actor.worldZ - targetZ) * zfactor
                    }
                }

                // A null track 0 entry compares unequal to false, so it counts as a finished turn.
                if (trackEntries[0]?.isComplete != false) {
                    setDirectionIndex(StateUtil.opposite(direction))
                    // After flipping direction, the velocity is set to a quarter of speedBase
                    // along the new facing.
                    velocity = Transform(speedBase * 0.25f * StateUtil.directionSign(direction), 0f, 0f)
                    updateDirection()
                    setState(3)
                }
            }

            1030 -> {
                // currentCmd holds the state before WAIT_TAIL, set there in setState. With a
                // previous state, the dog keeps moving while stateTimer counts down by at most 50
                // ms per frame, so the 300 ms wait spans at least 6 frames. The early return skips
                // the z blend for that frame.
                if (currentCmd != 0) {
                    updateWithSpeed(dtS) {
                        stateTimer -= min(50L, dt)
                        stateTimer <= 0L
                    }
                    return
                } else {
                    setState(3)
                }
            }

            1031 -> {
                // With no previous state the dog goes straight to 3. Otherwise it lets the sped-up
                // head clip run out, and the return also skips the z blend.
                if (currentCmd != 0) {
                    stopAndSetState(2, dtS) {
                        stopAnimation(2, 0f)
                    }
                    return
                } else {
                    setState(3)
                }
            }

            1033 -> {
                // The block passed to stopAndSetState hides the sausage slot again.
                stopAndSetState(0, dtS) {
                    setSausageVisible(false)
                }
            }

            1034 -> {
                // Follows the path toward the exit node stored in currentCmd, and returns to state
                // 3 once isOffScreen(50f) holds.
                updatePathMove(1, currentCmd, dtS)
                if (isOffScreen(50f)) {
                    setState(3)
                }
            }

            1036 -> {
                val game = requireNotNull(dogScript)
                // Approach a spot next to the fetch game actor
                val target = game.posWS
                // Aims 65 units left of the game's position. The point's y is then used as the
                // target for worldZ, and both axes ease with the factor exp(-2·dtS).
                target.x = target.x - 65f
                target.y = target.y + 1f
                actor.worldX = target.x + (actor.worldX - target.x) * exp(-dtS * 2f)
                actor.worldZ = target.y + (actor.worldZ - target.y) * exp(-dtS * 2f)
                stopAndSetState(0, dtS)
            }
        }
        // Runs after the state logic for every state except those that returned early above.
        val left = zBlendTime
        if (left > 0f) {
            zBlendTime -= dtS
            actor.worldZ = zBlendTarget + (actor.worldZ - zBlendTarget) * exp(-dtS * 3f)
        }
    }

    /**
     * Numbers below 1000 go to the base class. For the rest, the param is stored in currentCmd and
     * holdingStick is cleared before setup, so only 1007 and 1028 arm a catch.
     */
    override fun setState(state: Int, param: Int) {
        var dstate = state
        if (dstate < 1000) {
            super.setState(dstate, param)
            return
        }

        val lastState = currentState
        currentState = dstate
        currentCmd = param
        holdingStick = false
        when (currentState) {
            1000 -> {
                // When directionSign is -1 or 1, this gives 0 or 1. A param equal to the current
                // facing needs no turn.
                if (param == (StateUtil.directionSign(direction) + 1) / 2) {
                    setState(3)
                } else {
                    playAnimation(0, "$moveModeName/turn", false)
                }
            }

            1005 -> {
                walkAnimSetup()
                playAnimation(0, "run/end", false, true)
            }

            1006 -> {
                runRunMode()
                playAnimation(0, "run/start", false, false)
            }

            1007 -> {
                playAnimation(0, animationNames[0], false, true)
                setStickAlpha(0f)
                offset = posWS
                holdingStick = true
            }

            1008 -> playAnimation(0, "idle/peeing", false, true)
            // The clip is appended only when the param is 0.
            1009 -> playAnimation(0, animationNames[7], false, currentCmd == 0)
            1010 -> {
                playSound("village_dog_scratching")
                playAnimation(0, animationNames[4], false, true)
            }

            1011 -> {
                velocity.x = 0f
                velocity.y = 0f
                velocity.z = 0f
                playAnimation(0, animationNames[13], false, true)
            }

            1014 -> {
                velocity.x = 0f
                velocity.y = 0f
                velocity.z = 0f
                playAnimation(0, animationNames[12], false, true)
            }

            1015 -> playAnimation(0, animationNames[10], false, true)
            1016 -> playAnimation(0, animationNames[9], false, true)
            1017 -> {
                velocity.x = 0f
                velocity.y = 0f
                velocity.z = 0f
                playSound("village_dog_howl")
                playAnimation(0, animationNames[11], false, true)
                landscapeView.dispatch(EventBus.Event("dog_bark", this))
            }

            1018 -> {
                velocity.x = 0f
                velocity.y = 0f
                velocity.z = 0f
                playAnimation(0, animationNames[8], false, currentCmd == 0)
            }

            1019 -> playAnimation(0, "idle/walking_on_hind_legs", false, true)
            1022 -> {
                playAnimation(0, animationNames[5], false, true)
                landscapeView.dispatch(EventBus.Event("dog_bark", this))
            }

            1023 -> playAnimation(0, animationNames[6], false, true)
            1024 -> playAnimation(0, animationNames[3], false, true)
            1027 -> {
                playAnimation(0, "walk/stay", false, false)
                playAnimation(2, "idle/head_stick_down", false, false)
            }

            1028 -> {
                holdingStick = true
                playAnimation(0, "walk/stay", false, false)
                playAnimation(2, animationNames[2], false, false)
            }

            1029 -> {
                if (param == (StateUtil.directionSign(direction) + 1) / 2) {
                    setState(3)
                } else {
                    runRunMode()
                    playAnimation(0, "walk/turn_walk_run_walk", false)
                }
            }

            1030 -> {
                // The 300 ms timer matches the 0.3 s tail fade. currentCmd is replaced with the
                // previous state so that update2 can tell whether to keep moving.
                stateTimer = 300L
                stopAnimation(1, stateTimer * 0.001f)
                currentCmd = lastState
            }

            1031 -> {
                val track = trackEntries[2]
                // A missing or finished head clip ends the wait at once. Otherwise the clip plays
                // at triple speed so it finishes sooner.
                if (track == null || track.isComplete) {
                    stopAnimation(2, 0f)
                    setState(3)
                } else {
                    trackEntries[2]?.timeScale = 3f
                    currentCmd = lastState
                }
            }

            1032 -> {
                allowHead = if (param != 0) true else false
                setState(3)
            }

            1033 -> {
                // Hides the game's sausage actor and shows the dog's sausage slot in its place.
                dogScript?.getSosiskaActor()?.isVisible = false
                setSausageVisible(true)
                velocity.x = 0f
                velocity.y = 0f
                velocity.z = 0f
                playAnimation(0, animationNames[14], false, false)
            }

            1034 -> {
                // Picks a random far exit when worldZ is above 450, and a near one otherwise. The
                // exit becomes currentCmd, and a missing command for it sends the dog back to
                // state 3.
                val exit = if (actor.worldZ > 450f) landscapeModel.farExits.random() else landscapeModel.nearExits.random()
                currentCmd = exit
                runRunMode()
                setRunningFlag(false)
                velocity = Transform(0f)
                if (!hasCmd(currentCmd)) {
                    setState(3)
                }
            }

            1035 -> {
                // Starts at the z of node currentCmd, at the screen x of the local origin moved 50
                // to the left, and at least 50 left of the node's x. It then faces direction 2 and
                // walks in.
                val position = pathProvider.getNode(currentCmd).position
                val screenOrigin = Point2(0f, 0f)
                actor.worldZ = position.y
                actor.screenX = container.globalToLocal(screenOrigin).x
                actor.worldX -= 50f
                actor.worldX = min(actor.worldX, position.x - 50f)
                setDirectionIndex(2)
                updateDirection(false)
                velocity.x = walkSpeed * StateUtil.directionSign(direction)
                velocity.z = 0f
                walkAnimSetup()
                pushCommand(22, currentCmd)
                pushCommand(12, 0)
                pushCommand(13, 0)
                setState(3)
            }

            1036 -> {
                // walk/end is played first, then the sit-start clip is appended after it.
                playAnimation(0, "walk/end", false)
                playAnimation(0, animationNames[7], false, true)
            }

            1037 -> {
                autoAllowHead = if (param != 0) true else false
                setState(3)
            }
        }
    }

    /**
     * Every subscribed event goes to handleFetchEvent.
     */
    override fun onEvent(event: EventBus.Event) {
        handleFetchEvent(event as EventBus.Event)
    }

    /**
     * Gives fixed durations: 0.56 s for walk/default and 1 s for both jump clips. The
     * autoAllowHead check uses these through getAnimDuration.
     */
    override fun getAnimDuration(trackIndex: Int, name: String): Float {
        if (name == "walk/default") return 0.56f
        if (name == animationNames[0] || name == animationNames[1]) return 1f
        return super.getAnimDuration(trackIndex, name)
    }

    /**
     * Turns each fetch event into a queued command sequence. Numbers from 1000 up are the states
     * of this class, and the rest are handled elsewhere. The function is open so that subclasses
     * can replace it.
     */
    open fun handleFetchEvent(event: EventBus.Event) {
        when (event.name) {
            "dog_fetch_sausage" -> {
                addCommand(4, 1000)
                this.addCommand(12, DogFetchGame.SAUSAGE_OFFSET.x.toInt())
                this.addCommand(13, 27)
                this.addCommand(17, 1)
                this.addCommand(8)
                this.addCommand(11, 1)
                // The sequence ends in 1033, which plays the sausage-eating clip.
                this.addCommand(1033)
            }
            "dog_fetch_start" -> {
                attachItemToSlot("Stick-stick", "Stick/stick", 0f, DogFetchGame.CATCH_SCALE.y / actor.scale, -20f, 0f, 0f, 0f, 0f, 0f, true, "stick")
                setStickAlpha(0f)
                setSausageVisible(false)

                // Bit 0 of event.value chooses the start. If it is set (for example value 3), the
                // dog is placed at path node 0 with z + 30, stopped, and faced to direction 2. If
                // it is clear (for example 2), the dog runs in through a queued sequence. Both
                // ways end by queuing a sit and entering state 3.
                val d = event.value.toUInt()
                fetching = true
                removeCmd()
                if ((d and 1u) != 0u) {
                    val position = pathProvider.getNode(0).position
                    actor.worldX = position.x
                    actor.worldZ = position.y + 30f
                    velocity.x = 0f
                    velocity.y = 0f
                    velocity.z = 0f
                    resetPosition()
                    setDirectionIndex(2)
                    updateDirection()
                } else {
                    addCommand(1006)
                    addCommand(12, 0)
                    addCommand(13, 30)
                    addCommand(15, 5)
                    addCommand(1000, 1)
                    addCommand(8)
                    addCommand(12, 0)
                    addCommand(13, 30)
                    addCommand(11, 0)
                }
                addCommand(1009)
                setState(3)
            }
            "dog_fetch_finish" -> {
                // The stick is re-attached even when no fetch is running. A repeated finish does
                // nothing more.
                attachActor("stick", "Stick-stick")
                if (!fetching) return
                fetching = false
                setStickAlpha(0f)
                removeCmd()
            }
            "dog_fetch_catch" -> {
                // Only an armed catch dispatches. Clearing holdingStick makes the repeated catch
                // calls from update2 dispatch once, and alpha 1 shows the stick in the mouth.
                if (holdingStick) {
                    eventDispatcher.dispatch(event)
                    holdingStick = false
                    setStickAlpha(1f)
                }
            }
            "dog_fetch_jump" -> {
                // The queue ends with 1027, so the dog lays the stick down after the jump.
                addCommand(4, 1500)
                this.addCommand(1007)
                this.addCommand(12, -90)
                this.addCommand(13, 27)
                this.addCommand(17, 1)

                this.addCommand(11, 1)

                this.addCommand(17, 0)
                this.addCommand(19, 0)
                this.addCommand(1027, 0)
            }
            "dog_fetch_throwover_start" -> {
                // The head layer is off while the dog turns and runs out. event.value, negated, is
                // the argument to command 12. The dog then takes the stick (1028), turns the head
                // layer back on, turns back, and ends by laying the stick down (1027).
                addCommand(4, 750)
                this.addCommand(1032, 0)

                this.addCommand(1030, 0)
                this.addCommand(1031, 0)
                this.addCommand(1029, 0)
                this.addCommand(12, 0)
                this.addCommand(13, 30)
                this.addCommand(11, 23)

                this.addCommand(1005, 0)
                this.addCommand(12, -event.value)
                this.addCommand(13, 30)
                this.addCommand(11, 5)

                this.addCommand(1028)
                this.addCommand(1032, 1)
                this.addCommand(1029, 1)

                this.addCommand(12, 0)
                this.addCommand(13, 30)
                this.addCommand(11, 23)

                this.addCommand(12, -90)
                this.addCommand(13, 27)
                this.addCommand(17, 1)

                this.addCommand(11, 1)

                this.addCommand(17, 0)
                this.addCommand(19, 0)
                this.addCommand(1027, 0)
            }
            "dog_fetch_go_to_initial" -> {
                // chance.next() picks one of two openings, either a short approach with a turn and
                // a run start, or a turn straight into a run. A common tail follows that ends with
                // the dog sitting and the head layer allowed again.
                addCommand(1032, 0)
                if (chance.next()) {
                    this.addCommand(12, 0)
                    this.addCommand(13, 27)
                    this.addCommand(11, 1)
                    this.addCommand(1030)
                    this.addCommand(1031)
                    this.addCommand(1000, 0)
                    this.addCommand(1006)
                } else {
                    this.addCommand(1030, 0)
                    this.addCommand(1031, 0)
                    this.addCommand(1029, 0)
                }

                this.addCommand(12, 0)
                this.addCommand(13, 30)
                this.addCommand(11, 5)
                this.addCommand(1030, 0)
                this.addCommand(1031, 0)
                this.addCommand(1000, 1)

                this.addCommand(1005, 0)
                this.addCommand(12, 0)
                this.addCommand(13, 30)
                this.addCommand(11, 0)
                this.addCommand(1009, 0)
                this.addCommand(1032, 1)
            }
            "dog_fetch_pet" -> {
                // The head layer is disabled for the petting state and enabled again afterwards.
                this.addCommand(1032, 0)
                this.addCommand(1036)
                this.addCommand(1032, 1)
            }
        }
    }

    companion object
}
