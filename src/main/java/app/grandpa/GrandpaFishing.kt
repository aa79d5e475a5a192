/*
 * Runs a fishing routine for a spine actor on top of the HomeScene state machine. State codes
 * below 2000 go to the base class, while codes 2000–2006 switch to the fisherman skeleton, play
 * the fishing clips and pick a random catch or piece of garbage. onStart queues the skeleton
 * switch, either places the actor at spot 18 or queues commands to get there, then queues
 * START_FISHING. chooseNextAction picks the next outcome until elapsed time passes 180, then
 * queues the stop sequence. update2 advances track 0 each frame and, for the last fish name only,
 * animates the pulsing tint and glare on the catch and bucket slots.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import core.DebugFlags
import core.Logger
import geom.ColorTransform
import color.ColorUtils
import mathutil.MathHelper
import render.applyLight
import rs.lib.mp.gl.actor.*
import rs.lib.mp.spine.getTrackDuration
import rs.lib.mp.spine.getTrackTime
import render.getLight
import scene.landscape.position
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The constructor is private; instances come from the companion invoke, which defaults
 * landscapeDirection to 0.
 */
class GrandpaFishing private constructor(controller: SceneController, actor: LandscapeSpineActor, landscapeDirection: Int) : HomeScene("grandpa_fishing", controller, actor, landscapeDirection) {
    /**
     * Becomes true once the fisherman skeleton is installed; from then on each startState call
     * first hides fish, garbage and both glare attachments, so every new state begins with nothing
     * left over from the previous catch.
     */
    private var isFishing: Boolean = false

    /**
     * Stores the alpha and writes it to the "fish" slot as an eight-value transform in which only
     * the fourth value varies.
     */
    private fun setFishAlpha(v: Float) {
        fishAlpha = v
        getSpine().setSlotColorTransform("fish", floatArrayOf(1f, 1f, 1f, v, 0f, 0f, 0f, 0f))
    }

    /**
     * Same as setFishAlpha, applied to both garbage slots so they always share one alpha.
     */
    private fun setGarbageAlpha(v: Float) {
        garbageAlpha = v
        garbageSlots.forEach {
            getSpine().setSlotColorTransform(it, floatArrayOf(1f, 1f, 1f, v, 0f, 0f, 0f, 0f))
        }
    }

    private var fishAlpha: Float = 1f
    private var garbageAlpha: Float = 1f
    /**
     * Attachment name picked in FISHING_SUCCESS; update2 compares it with the last entry of
     * fishNames to decide whether to run the glare effect. Empty until the first success.
     */
    private var caughtFish: String = ""

    init {
        setStartMode(0)
        setScaleFactor(1f)
    }

    /**
     * Codes of 2007 or more fall through the when without a branch, so they do nothing beyond the
     * clearing step.
     */
    override fun startState(state: Int, requestedDirection: Int) {
        if (DebugFlags.isDebug && isLogEnabled) {
            Logger.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + requestedDirection + ")")
        }
        if (this.isFishing) {
            this.setFishAlpha(0f)
            this.setGarbageAlpha(0f)
            getSpine().setAttachment("glare", "")
            getSpine().setAttachment("glare_in_bucket", "")
        }
        // Codes under 2000 belong to the base scene, so they return before any fishing branch
        // runs.
        if (state < 2000) {
            super.startState(state, requestedDirection)
            return
        }
        when (state) {
            // Loads the fisherman skeleton, starts walk_normal on track 0, and sets isFishing so
            // that later state changes clear the catch visuals.
            STATE_SKEL_FISHERMAN -> {
                setModeProperty(state)
                flipMode()[0] = ""
                getSpine().setSkeleton("fisherman.skel")
                initFlags()
                playAnimationWithDefaults(0, "walk_normal")
                isFishing = true
                setStateWithDefaults(3)
            }
            STATE_START_FISHING -> {
                setDirectionIndex(1)
                playAnimationWithDefaults(0, "fishing_start", false, false)
                setModeProperty(state)
            }
            STATE_STOP_FISHING -> {
                // Direction index 2 is set for the finish clip; update2 passes a callback to
                // simpleStateUpdateWithCallback that sets index 1 again.
                setDirectionIndex(2)
                playAnimationWithDefaults(0, "fishing_finish", false, false)
                setModeProperty(state)
            }
            STATE_FISHING_IDLE -> {
                playAnimationWithDefaults(0, "fishing_idle", false, false)
                setModeProperty(state)
            }
            STATE_FISHING_IDLE_SLEEP -> {
                playAnimationWithDefaults(0, "fishing_sleep_start", false, false)
                playAnimationWithDefaults(0, "fishing_sleep_idle", false, true)
                playAnimationWithDefaults(0, "fishing_sleep_end", false, true)
                setModeProperty(state)
            }
            STATE_FISHING_SUCCESS -> {
                playAnimationWithDefaults(0, "fishing_success", false, false)
                // random() gives each of the four names a 1 in 4 chance; only "gold_fish" takes
                // the glare branch.
                val fish = fishNames
                caughtFish = fishNames.random()
                getSpine().setAttachment("fish", caughtFish)
                // The last fish in the list gets a glare
                if (caughtFish == fish.last()) {
                    getSpine().setAttachment("glare", "fx_0003_glare_1")
                    getSpine().setAttachment("glare_in_bucket", "fx_0003_glare_1")
                } else {
                    getSpine().setAttachment("glare", "")
                    getSpine().setAttachment("glare_in_bucket", "")
                }
                this.setFishAlpha(1f)
                this.setFishAlpha(-1f)
                setModeProperty(state)
            }
            STATE_FISHING_FAIL -> {
                playAnimationWithDefaults(0, "fishing_fail", false, false)
                // One item is drawn and put in both garbage slots, so the two slots always show
                // the same item, e.g. "boot" in both.
                val garbage = bucketItems.random()
                garbageSlots.forEach { getSpine().setAttachment(it, garbage) }
                this.setGarbageAlpha(1f)
                this.setGarbageAlpha(-1f)
                setModeProperty(state)
            }
        }
    }

    /**
     * Entering fishing_start, or going from fishing_finish to walk_normal, blends over 0.9.
     * Entering fishing_fail uses 0, so it cuts in at once. Every other pair uses the base
     * duration.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (next == "fishing_start") {
            return 0.9f
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }
        return if (next == "fishing_fail") {
            0f
        } else super.getBlendDuration(cur, next)
    }

    override fun chooseNextAction() {
        // Past 180 elapsed, the stop clip is queued ahead of the base-scene commands.
        if (this.getElapsedTime() > 180.0f) {
            queueCommand(STATE_STOP_FISHING, 0)
            queueCommand(1, 2)
            addCommand(18)
            queueCommand(500, 0)
            queueCommand(5, 0)
        } else if (getRandom().nextInt(3) == 0) {
            addCommand(STATE_FISHING_FAIL)
        } else {
            // nextInt(3) yields 0 to 2, so the result is 2003, 2004 or 2005 (IDLE, IDLE_SLEEP,
            // SUCCESS), each with an overall chance of 2/3 × 1/3 = 2/9.
            addCommand(random.nextInt(3) + 2003)
        }
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            STATE_SKEL_FISHERMAN -> "SKEL_FISHERMAN"
            STATE_START_FISHING -> "START_FISHING"
            STATE_STOP_FISHING -> "STOP_FISHING"
            STATE_FISHING_IDLE -> "FISHING_IDLE"
            STATE_FISHING_IDLE_SLEEP -> "FISHING_IDLE_SLEEP"
            STATE_FISHING_SUCCESS -> "FISHING_SUCCESS"
            STATE_FISHING_FAIL -> "FISHING_FAIL"
            else -> super.getStateName(state)
        }
    }

    override fun onStart() {
        // The skeleton switch is queued first, so every later state runs on the fisherman
        // skeleton.
        queueCommand(STATE_SKEL_FISHERMAN, 0)
        queueCommand(1002, 0)
        if (hasFlagBit(1)) {
            // Index 0 of the spot's coords feeds world X and index 1 feeds world Z.
            val pos = getSoundHolder().getSpot(18).position()
            actor.setWorldX(pos.coords()[0])
            actor.setWorldZ(pos.coords()[1])
        } else {
            addCommand(18)
            addCommand(501)
            queueCommand(1, 3)
            queueCommand(1, 18)
        }
        // 2001 is STATE_START_FISHING, queued after the placement or movement commands.
        queueCommand(2001, 0)
        super.onStart()
    }

    override fun update2(deltaTimeMs: Long) {
        super.update2(deltaTimeMs)
        // Milliseconds become seconds, e.g. 16 ms gives 0.016.
        val dt = deltaTimeMs / 1000f
        when (getCurrentState()) {
            STATE_START_FISHING, STATE_FISHING_IDLE, STATE_FISHING_IDLE_SLEEP, STATE_FISHING_FAIL -> simpleStateUpdateWithDefaults(0, dt)
            STATE_STOP_FISHING -> simpleStateUpdateWithCallback(0, dt) { setDirectionIndex(1) }
            STATE_FISHING_SUCCESS -> {
                if (caughtFish == fishNames.last()) {
                    // About 9.77; the fish and glare slots are lit until the track time reaches
                    // this point, and the bucket slots take over after it.
                    val endTime = 293 / 30f
                    val track: SpineTrackEntry = checkNotNull(getTrackEntries()[0])
                    val alpha = MathHelper.pulse(getElapsedTime(), 60f, 0.5f)
                    // The transform is lit for the actor's distance, then its alpha is scaled by
                    // the pulsing value.
                    var transform = ColorUtils.copyTransform(getSpine().requestColorTransform())
                    getLandscapeContext().getLight().applyLight(transform, actor.getDistanceMeters(), "light")
                    transform = ColorUtils.tint(transform, ColorTransform(1f, 1f, 1f, alpha))
                    val trackTime = track.getTrackTime()
                    if (trackTime < endTime) {
                        // The glare gets 75 % of the fish's pulsing alpha; bucket glare stays
                        // hidden until endTime.
                        val glareColor = ColorUtils.tint(transform, ColorTransform(1f, 1f, 1f, 0.75f))
                        getSpine().setSlotColorTransform("fish", transform, true)
                        getSpine().setSlotColorTransform("glare", glareColor, true)
                        getSpine().setSlotColorTransform("glare_in_bucket", ColorUtils.alphaTransform(0f))
                        getSpine().setSlotColorTransform("fish_in_bucket", ColorUtils.alphaTransform(-1f))
                    } else {
                        // k scales the bucket glare alpha to k × 0.75, and the hand-held fish is
                        // hidden with setFishAlpha(-1f).
                        val k = MathHelper.interpolate(trackTime, track.getTrackDuration(), endTime)
                        val glareColor = ColorUtils.tint(transform, ColorTransform(1f, 1f, 1f, k * 0.75f))
                        getSpine().setSlotColorTransform("fish_in_bucket", transform, true)
                        getSpine().setSlotColorTransform("glare", ColorUtils.alphaTransform(0f))
                        getSpine().setSlotColorTransform("glare_in_bucket", glareColor, true)
                        this.setFishAlpha(-1f)
                    }
                    // With standard smoothstep behaviour, k rises from 0 at 6.4 to 1 at about
                    // 14.97 along the track time.
                    val gradationStart = 192 / 30f
                    val gradationEnd = 449 / 30f
                    val k = MathHelper.smoothStep(gradationStart, gradationEnd, trackTime)
                    var wetTransform = getSpine().requestColorTransform()
                    // This is a yellowish tint whose strength is alpha × k × 0.5; e.g. alpha 1 and
                    // k 1 give 0.5, which adds 0.5, 0.45 and 0.15 to the first three entries of
                    // wetTransform.
                    val grainTintColor = ColorTransform(1f, 0.9f, 0.3f, alpha * k * 0.5f)
                    getLandscapeContext().getLight().applyLight(wetTransform, actor.getDistanceMeters(), "ground")
                    wetTransform[0] += grainTintColor.components()[0] * grainTintColor.components()[3]
                    wetTransform[1] += grainTintColor.components()[1] * grainTintColor.components()[3]
                    wetTransform[2] += grainTintColor.components()[2] * grainTintColor.components()[3]
                    getSpine().applyColorTransform()
                } else {
                    getSpine().setSlotColorTransform("glare", ColorUtils.alphaTransform(0f), true)
                    getSpine().setSlotColorTransform("glare_in_bucket", ColorUtils.alphaTransform(0f))
                    getSpine().setSlotColorTransform("fish_in_bucket", ColorUtils.alphaTransform(-1f))
                }
                simpleStateUpdateWithDefaults(0, dt)
            }
        }
    }

    companion object {
        operator fun invoke(controller: SceneController, actor: LandscapeSpineActor, landscapeDirection: Int = 0) =
            GrandpaFishing(controller, actor, landscapeDirection)

        /**
         * Every code here is at least 2000, so startState routes it to this class rather than
         * HomeScene.
         */
        private const val STATE_SKEL_FISHERMAN: Int = 2000
        private const val STATE_START_FISHING: Int = 2001
        private const val STATE_STOP_FISHING: Int = 2002
        private const val STATE_FISHING_IDLE: Int = 2003
        private const val STATE_FISHING_IDLE_SLEEP: Int = 2004
        private const val STATE_FISHING_SUCCESS: Int = 2005
        private const val STATE_FISHING_FAIL: Int = 2006
        private val garbageSlots: List<String> = listOf("garbage", "garbage2")
        private val bucketItems: List<String> = listOf("banka", "boot", "cola")
        /**
         * Order matters: update2 and the success branch treat only the final entry as the glowing
         * catch, so appending a name after "gold_fish" would move the glare to the new name.
         */
        private val fishNames: List<String> = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }
}
