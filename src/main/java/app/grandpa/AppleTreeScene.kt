/*
 * Runs a character's mini scene at a tree, with the choice of steps driven by the season.
 * positionAtStart fills a queue of custom states 2000 and 2001, plus inherited ones. startState
 * turns each custom state into a character animation, a tree animation and, in autumn or winter,
 * an overlay skeleton animation. While a custom state runs, update2 pulls the actor towards
 * waypoint node 8 and sets the tree to idle once both animations end. A rain event clears the
 * queue and queues a different sequence; startFading queues a similar one and then fades the
 * overlay.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import color.ColorUtils
import core.DebugFlags
import core.Logger
import events.EventBus
import geom.Transform
import geom.Point2 as Vector2
import mood.Mood
import kotlin.math.exp
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import events.getType
import rs.lib.mp.gl.actor.*
import scene.landscape.getPosition

/**
 * The constructor is private, so instances come only from the companion invoke, which keeps the
 * call syntax AppleTreeScene(...).
 */
class AppleTreeScene private constructor(
    controller: SceneController, actor: LandscapeSpineActor, private val mood: Mood, step: Int = 0
) : HomeScene("grandpa_apple_tree", controller, actor, step), EventBus.EventListener {

    /**
     * The state parameter of state 2000 indexes this array after adjustAnimIndex, which swaps 0
     * for 5 and 2 for 6 in winter. Names 3 and 8 blend in with zero duration.
     */
    private val animNames = arrayOf(
        "mini_scene/kick_the_apple_tree",   // 0
        "apple/shake_apple_tree",           // 1
        "apple/shake_apple_tree_mega",      // 2
        "apple/juggle apples",              // 3
        "mini_scene/look_in_the_sky",       // 4
        "mini_scene/kick_the_winter_tree",   // 5
        "mini_scene/shake_winter_tree_mega",   // 6
        "apple/collection",                 // 7
        "apple/eat"                         // 8
    )

    /**
     * Chosen through seasonAnimIndex for parameters 0 to 2 and fixed at 3, 5 or 7 for state 2001.
     * Entry 8 is the looping idle set by tryStartIdle.
     */
    private val spineAnimNames = arrayOf(
        "kick_apple_tree",          // 0
        "shake_apple_tree",         // 1
        "shake_apple_tree_mega",    // 2
        "shake_apple_tree_mega2",   // 3
        "kick_autumn_tree",         // 4
        "shake_autumn_tree_mega",   // 5
        "kick_winter_tree",         // 6
        "shake_winter_tree_mega",   // 7
        "idle"                      // 8
    )

    /**
     * Indexed by findOverlayIndex. Entry 2 is also the animation the overlay is loaded with in
     * initActor.
     */
    private val overlayAnimNames = arrayOf(
        "kick_winter_tree",
        "shake_autumn_tree_mega",
        "shake_winter_tree_mega"
    )

    /**
     * Gates the random shake with parameter 1 and the closing collection and eat steps in
     * positionAtStart.
     */
    private val summerSeasons = listOf("summer")

    private var overlayActor: LandscapeSpineActor? = null
    private val overlaySpine: SpineObject? get() = this.overlayActor?.spine

    private val treeSpine: SpineObject get() = this.treeActor.spine

    /**
     * Looked up by name on every access. The cast throws if the child is missing or is not a
     * LandscapeSpineActor.
     */
    private val treeActor: LandscapeSpineActor
        get() = getContainer().getChildByName("tree_spn") as LandscapeSpineActor

    /**
     * Set only by startFading. Once true, update2 lowers the overlay alpha on every call.
     */
    private var fadingOut = false

    /**
     * Computed once at construction, for example a time scale of 2 gives 0.5. getAnimDuration then
     * returns it for every name in animNames.
     */
    private val walkSpeedScale = 1 / getTimeScale()

    init {
        setMode(1)
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Juggling and eating start with no blend from the previous animation.
        if (next == animNames[3] || next == animNames[8]) return 0f
        return super.getBlendDuration(cur, next)
    }

    override fun startFading() {
        fadingOut = true
        queueState(14, 2)
        removeCmdWithDefaults(18)
        removeCmdWithDefaults(500)
        removeCmdWithDefaults(5)
    }

    override fun initActor() {
        super.initActor()
        this.playUmbrellaAnim()
        // Loaded after super.initActor, so overlayActor stays null until then; every use of it is
        // null-safe.
        overlayActor = loadSkeletonWithDefaults("tree_add", this.overlayAnimNames[2], 1f)
    }

    override fun positionAtStart() {

        removeCmdWithDefaults(1001)
        removeCmdWithDefaults(1002)

        // With flag bit 1, the actor jumps straight to node 8 and first plays the sky-looking
        // step. Otherwise a different set of commands is queued.
        if (hasFlagBit(1)) {
            val node = getWaypoints().getNode(8).getPosition()
            actor.worldX = node.getData()[0]
            actor.worldZ = node.getData()[1]
            queueState(2000, 4)
        } else {
            removeCmdWithDefaults(18)
            removeCmdWithDefaults(501)
            if (mood.isActive() && !isBlocked()) removeCmdWithDefaults(1009)
            queueState(14, 8)
        }

        // The range 0..count is inclusive, so the loop runs count+1 times. A count of 2 queues
        // three kicks, each followed half the time by parameter 4.
        var count = getRandom().nextRange(1, 3)
        for (idx in 0..count) {
            queueState(2000, 0)
            if (getRandom().nextBoolean()) queueState(2000, 4)
        }

        if (getController().getEnvironment().getSeasonContext().getSeasonId() == "winter") {

            // Winter and the spring or naked seasons hide both apple slots, using a colour
            // transform built from 0f.
            treeSpine.setSlotColorTransform("apple_1", ColorUtils.makeTransform(0f))
            treeSpine.setSlotColorTransform("apple_2", ColorUtils.makeTransform(0f))

            val countMax = getRandom().nextRange(1, 3)
            if (countMax >= 0) {
                var num = 0
                while (true) {
                    queueState(2000, 1)
                    // The break follows the queue call, so countMax+1 shakes are queued. For
                    // countMax 1: num 0 queues, num 1 queues, then the loop breaks, giving 2. A
                    // mega shake follows.
                    if (num == countMax) break
                    num++
                }
            }
            queueState(2000, 2)

        } else if (arrayOf("spring", "naked").contains(getController().getEnvironment().getSeasonContext().getSeasonId())) {

            treeSpine.setSlotColorTransform("apple_1", ColorUtils.makeTransform(0f))
            treeSpine.setSlotColorTransform("apple_2", ColorUtils.makeTransform(0f))

        } else {
            count = getRandom().nextRange(3, 6)
            if (count >= 0) {
                var idx = 0
                while (true) {
                    // Shadows the mood field. Outside summer a 0 becomes 1. Then 0 queues a plain
                    // shake, 1 queues a mega shake, and 2 calls removeCmdWithDefaults(2001).
                    var mood = getRandom().nextInt(3)

                    if (mood == 0 && !summerSeasons.contains(getController().getEnvironment().getSeasonContext().getSeasonId())) mood = 1

                    when (mood) {
                        0 -> queueState(2000, 1)
                        1 -> queueState(2000, 2)
                        2 -> removeCmdWithDefaults(2001)
                    }
                    if (idx == count) break
                    idx++
                }
            }
            // Only in summer does the sequence end with collecting, followed by either juggling or
            // eating.
            if (summerSeasons.contains(getController().getEnvironment().getSeasonContext().getSeasonId())) {
                queueState(2000, 7)
                if (getRandom().nextBoolean()) queueState(2000, 3) else queueState(2000, 8)
            }
        }
        // The sticky event goes out before super.positionAtStart. The rain listener added after it
        // is removed again in reset.
        getLandscapeView().dispatch(EventBus.Event("tree_shake", this, sticky = true))
        super.positionAtStart()
        getLandscapeView().addListener("rain", this)
    }

    override fun startState(id: Int, mask: Int) {
        if (DebugFlags.isDebug && isLoggingEnabled()) {
            Logger.info("===${actor.name}.setState(${getStateName(id)}, $mask)")
        }
        // Ids below 2000 belong to the base class. Only 2000 and 2001 are handled here.
        if (id < 2000) {
            super.startState(id, mask)
            return
        }
        setCurrentState(id)
        setStateParam(mask)
        when (id) {
            2000 -> {
                // stop horizontal movement
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.x = zero.getData()[0]
                velocity.z = zero.getData()[1]

                // Example: parameter 0 in winter plays animNames[5] with the kick sound listener.
                // Parameters 3, 4, 7 and 8 get no sound listener.
                val index = adjustAnimIndex(getStateParam())
                val entry = playAnimation(0, animNames[index], false)
                when (index) {
                    0, 5 -> entry?.setListener { state, idx, trackEntry, name ->
                        playKickSound(this, state, idx, trackEntry, name)
                    }
                    1 -> entry?.setListener { state, idx, trackEntry, name ->
                        playTreeShakeSound(this, state, idx, trackEntry, name)
                    }
                    2 -> entry?.setListener { state, idx, trackEntry, name ->
                        playTreeShakeSound2(this, state, idx, trackEntry, name)
                    }
                }

                // Only kicks and shakes, parameters 0 to 2, drive the tree and overlay skeletons.
                if (getStateParam() < 3) {
                    val spineIndex = seasonAnimIndex(getStateParam())
                    treeSpine.setAnimation(0, spineAnimNames[spineIndex], false, false)
                        .setListener { state, idx, trackEntry, name ->
                            playKickSound2(this, state, idx, trackEntry, name)
                        }
                    // The overlay is shown only when a seasonal variant exists. It copies the
                    // actor's scale so the two skeletons line up.
                    val overlayIndex = findOverlayIndex(getStateParam())
                    if (overlayIndex >= 0) {
                        overlayActor?.isVisible = true
                        overlayActor?.scale = actor.scale
                        overlaySpine?.setAnimation(0, overlayAnimNames[overlayIndex], false, false)
                    }
                }
            }
            2001 -> {
                // stop horizontal movement
                val velocity = getVelocity()
                val zero = Vector2(0f)
                velocity.x = zero.getData()[0]
                velocity.z = zero.getData()[1]

                // State 2001 always plays the mega shake, which becomes the winter variant in
                // winter.
                val index = adjustAnimIndex(2)
                val entry = playAnimation(0, animNames[index], false)
                entry?.setListener { state, idx, trackEntry, name ->
                    playTreeShakeSound3(this, state, idx, trackEntry, name)
                }

                // Summer and other seasons use shake_apple_tree_mega2, autumn uses entry 5 and
                // winter uses entry 7.
                var spineIndex = 3
                val seasonId = getController().getEnvironment().getSeasonContext().getSeasonId()
                if (seasonId == "autumn") {
                    spineIndex = 5
                } else if (seasonId == "winter") {
                    spineIndex = 7
                }
                treeSpine.setAnimation(0, spineAnimNames[spineIndex], false, false)
                    .setListener { state, idx, trackEntry, name ->
                        playKickSound3(this, state, idx, trackEntry, name)
                    }

                val overlayIndex = findOverlayIndex(2)
                if (overlayIndex >= 0) {
                    overlayActor?.isVisible = true
                    overlayActor?.scale = actor.scale
                    overlaySpine?.setAnimation(0, overlayAnimNames[overlayIndex], false, false)
                }
            }
        }
    }

    override fun reset() {
        super.reset()

        // Undoes the listener registration from positionAtStart and hides the overlay shown by the
        // action states.
        getLandscapeView().removeListener(this)

        overlaySpine?.isVisible = false
    }

    override fun update2(delta: Long) {
        super.update2(delta)

        // delta is in milliseconds, so 16 gives 0.016 seconds.
        val dt = delta.toFloat() / 1000f

        val state = getCurrentState()

        if (state in 2000..2001) {

            val target = getWaypoints().getNode(8).getPosition()

            // ease the actor towards the tree position
            actor.worldX = target.getData()[0] + (actor.worldX - target.getData()[0]) * exp(-dt * 2f)
            actor.worldZ = target.getData()[1] + (actor.worldZ - target.getData()[1]) * exp(-dt * 2f)

            val speed = 0.7f

            // This multiplies the velocity by 0.7 on each call, regardless of dt.
            setVelocity(Transform(getVelocity().getData()[0] * speed, getVelocity().getData()[1] * speed,
                    getVelocity().getData()[2] * speed))

            // tryStartIdle is passed as the callback; it switches the tree to idle once both
            // animations finish.
            updateWithSpeed(dt) { tryStartIdle(this) }

            // The overlay follows the actor and sits 1 unit lower in z.
            overlayActor?.worldX = actor.worldX
            overlayActor?.worldY = actor.worldY
            overlayActor?.worldZ = actor.worldZ - 1f
        }

        val overlay = this.overlaySpine

        // The alpha drops by dt/12 per call, so going from 1 to 0 takes twelve seconds of updates.
        if (this.fadingOut && overlay != null) overlay.setAlpha(overlay.getAlpha() - dt / 12f)
    }

    override fun onEvent(event: Any) {
        // The cast throws for anything that is not an EventBus.Event.
        onRainEvent(event as EventBus.Event)
    }

    fun onRainEvent(e: EventBus.Event) {
        if (e.getType() == "rain") {
            // No reaction while the current state is 500 or 5. Otherwise the queue is cleared
            // before the new commands go in.
            if (listOf(500, 5).contains(getCurrentState())) return
            cancelCommands()
            removeCmdWithDefaults(1010)
            queueState(14, 2)
            removeCmdWithDefaults(1011)
            removeCmdWithDefaults(18)
            removeCmdWithDefaults(500)
            removeCmdWithDefaults(5)
        }
    }

    override fun getStateName(state: Int): String {
        // Only 2000 gets a custom name in logs. 2001 falls through to the base class.
        if (state == 2000) return "ACTION"
        return super.getStateName(state)
    }

    /**
     * Only indices 0 and 2 have winter variants. Every other index is returned as given.
     */
    private fun adjustAnimIndex(idx: Int): Int {
        var index: Int = idx
        when (idx) {
            0 -> {
                if (getController().getEnvironment().getSeasonContext().getSeasonId() == "winter") index = 5
            }
            2 -> {
                if (getController().getEnvironment().getSeasonContext().getSeasonId() == "winter") index = 6
            }
        }
        return index
    }

    override fun getAnimDuration(track: Int, name: String): Float {
        // Every animation in animNames gets the same duration, walkSpeedScale, whatever its
        // length.
        if (name in this.animNames) return this.walkSpeedScale
        return super.getAnimDuration(track, name)
    }

    override fun mapRotationAnim(anim: String, param2: Boolean): String? {
        if (anim in animNames) {
            // For the scene's own animations, a true second argument maps to "rotation/0".
            // Otherwise the result is null and no rotation animation is chosen.
            if (param2) return "rotation/0"
            return null
        }
        return super.mapRotationAnim(anim, param2)
    }

    /**
     * Returns -1 when no overlay fits, for example any parameter in summer, or parameter 1 in
     * autumn.
     */
    private fun findOverlayIndex(idx: Int): Int {
        if (idx == 0) {
            if (getController().getEnvironment().getSeasonContext().getSeasonId() == "winter") return 0
        } else if (idx == 1) {
            if (getController().getEnvironment().getSeasonContext().getSeasonId() == "winter") return 0
        } else if (idx in 2..3) {
            when (getController().getEnvironment().getSeasonContext().getSeasonId()) {
                "autumn" -> return 1
                "winter" -> return 2
            }
        }
        return -1
    }

    /**
     * Parameter 1 is never remapped, so the plain shake uses shake_apple_tree in every season.
     * Example: parameter 2 in autumn gives 5.
     */
    private fun seasonAnimIndex(idx: Int): Int {
        var index: Int = idx
        when (idx) {
            0 -> when (getController().getEnvironment().getSeasonContext().getSeasonId()) {
                "autumn" -> return 4
                "winter" -> return 6
            }
            in 2..3 -> when (getController().getEnvironment().getSeasonContext().getSeasonId()) {
                "autumn" -> return 5
                "winter" -> return 7
            }
        }
        return index
    }

    /**
     * Returns false until track 0 of the character and track 0 of the tree are both empty or
     * complete. Only then does it loop the idle animation on the tree.
     */
    private fun tryStartIdle(scene: AppleTreeScene): Boolean {
        val entry = scene.getTrackEntries()[0]
        val curr = scene.treeSpine.state.getCurrent(0)
        if (!(entry == null || entry.isComplete) || !(curr == null || curr.isComplete)) return false
        scene.treeSpine.setAnimation(0, scene.spineAnimNames[8], true, false)
        return true
    }

    private fun playKickSound(
        scene: AppleTreeScene,
        state: SpineAnimationState,
        idx: Int,
        trackEntry: SpineTrackEntry,
        name: String
    ) {
        // Plays the sound only for the "snd" name with idx 5. The returned value is kept in
        // soundPosition, as in every handler below.
        if (idx == 5 && name == "snd") scene.soundPosition = scene.playSoundWithDefaults("kick.ogg")
    }

    private fun playTreeShakeSound(
        scene: AppleTreeScene,
        state: SpineAnimationState,
        idx: Int,
        trackEntry: SpineTrackEntry,
        name: String
    ) {
        // Same check as playKickSound, with the tree shake sound.
        if (idx == 5 && name == "snd") scene.soundPosition =
            scene.playSoundWithDefaults("treeshake.ogg")
    }

    private fun playTreeShakeSound2(
        scene: AppleTreeScene,
        state: SpineAnimationState,
        idx: Int,
        trackEntry: SpineTrackEntry,
        name: String
    ) {
        // Used for the mega shake in state 2000.
        if (idx == 5 && name == "snd") scene.soundPosition = scene.playSoundWithDefaults("treeshake2.ogg")
    }

    private fun playKickSound2(
        scene: AppleTreeScene,
        state: SpineAnimationState,
        idx: Int,
        trackEntry: SpineTrackEntry,
        name: String
    ) {
        // Attached to the tree skeleton's kick or shake animation in state 2000.
        if (idx == 5 && name == "snd") scene.soundPosition = scene.playSoundWithDefaults("kick2.ogg")
    }

    private fun playTreeShakeSound3(
        scene: AppleTreeScene,
        state: SpineAnimationState,
        idx: Int,
        trackEntry: SpineTrackEntry,
        name: String
    ) {
        // Same sound file as playTreeShakeSound2, attached in state 2001.
        if (idx == 5 && name == "snd") scene.soundPosition = scene.playSoundWithDefaults("treeshake2.ogg")
    }

    private fun playKickSound3(
        scene: AppleTreeScene,
        state: SpineAnimationState,
        idx: Int,
        trackEntry: SpineTrackEntry,
        name: String
    ) {
        // Same sound file as playKickSound2, attached to the tree animation in state 2001.
        if (idx == 5 && name == "snd") scene.soundPosition = scene.playSoundWithDefaults("kick2.ogg")
    }

    companion object {
        /**
         * The default step of 0 matches the constructor's own default.
         */
        operator fun invoke(controller: SceneController, actor: LandscapeSpineActor, mood: Mood, step: Int = 0) =
            AppleTreeScene(controller, actor, mood, step)
    }
}
