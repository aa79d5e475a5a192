/*
 * Runs a grandpa character through an ice-fishing routine on top of HomeScene's state and command
 * queue. State 2000 is this scene's action state. For that state, startState picks an animation by
 * the current command and fills the fish, junk and glare slots. positionAtStart queues the walk to
 * waypoint 18 and the opening actions. chooseIdleAnimation then queues idle rounds that end in a
 * catch or a miss, and after 180 it queues the finish action instead. update2 lights a gold fish
 * catch, and a separately loaded bucket actor is shown through playItemAnim.
 */
package app.grandpa

import core.DebugFlags
import core.Logger
import color.ColorUtils
import easing.Easing
import app.actor.LandscapeSpineActor
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry
import mathutil.MathHelper
import color.ColorValue
import geom.Point2

internal class WinterFishingScene private constructor(controller: SceneController, actor: LandscapeSpineActor, i: Int) :
    HomeScene("grandpa_winter_fishing", controller, actor, i) {
    /**
     * Indexed by the current command in state 2000: command n plays animationNames[n], so commands
     * 0 to 6 run from start to fail.
     */
    private val animationNames = arrayOf<String>(
        "winter_fishing/start",
        "winter_fishing/drill_hole",
        "winter_fishing/start_2",
        "winter_fishing/finish",
        "winter_fishing/idle",
        "winter_fishing/success",
        "winter_fishing/fail"
    )

    /**
     * Computed once at construction as the reciprocal of getTimeScale; for example, a time scale
     * of 2 gives 0.5.
     */
    private var timeScale3 = 1 / getTimeScale()
    /**
     * Empty until the first success action; update2 compares it with the last fish name to decide
     * on the glare effect.
     */
    private var caughtFish = ""

    init {
        setDefaultAction(1)
    }

    override fun startState(i: Int, i1: Int) {
        if (DebugFlags.isDebug && this.isTraceEnabled) {
            Logger.info("===" + this.actor.getName() + ".setState(" + getStateName(i) + ", " + i1 + ")")
        }
        // Clearing the three slots on every state change keeps an earlier fish, junk item or glare
        // from showing in the next animation; the success and fail branches set them again.
        this.getSpine().setAttachment("garbage", "")
        this.getSpine().setAttachment("fish", "")
        this.getSpine().setAttachment("fx_0003_glare_3", "")
        // States below 2000 are left entirely to the base class.
        if (i < 2000) {
            super.startState(i, i1)
            return
        }
        setModeProperty(i)
        setTimerProperty(i1)
        if (i == 2000) {
            // The array is indexed by the current command, so that command must lie in 0..6.
            playAnimationWithDefaults(0, animationNames[this.getCurrentCmd()], false)
        }
        if (i == 2000) {
            when (this.getCurrentCmd()) {
                0 -> clearItem("bucket")
                5 -> {
                    // The choice is kept for update2; the last name, gold_fish, also switches on
                    // the glare attachment.
                    caughtFish = Companion.fishNames.random(Random.Default)
                    this.getSpine().setAttachment("fish", caughtFish)
                    if (caughtFish == Companion.fishNames.last()) {
                        this.getSpine().setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }

                // A miss shows a random junk item in the garbage slot.
                6 -> this.getSpine()
                    .setAttachment("garbage", Companion.junkItems.random(Random.Default))
            }
        }
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Start, success and fail cut in with zero blend time; every other transition uses the
        // base duration.
        if (listOf(
                this.animationNames[0],
                this.animationNames[5],
                this.animationNames[6]
            ).contains(next)
        ) {
            return 0f
        }
        return super.getBlendDuration(cur, next)
    }

    override fun chooseIdleAnimation() {
        // After 180 of elapsed time the finish action (command 3) is queued, followed by commands
        // 14, 18, 500 and 5.
        if (getElapsedTime() > 180) {
            addCommand(2000, 3)
            addCommand(14, 2)
            queueCommand(18)
            queueCommand(500)
            queueCommand(5)
        } else {
            var r: Int
            // nextInt(1, 3) yields 1 or 2, and the inclusive loop runs count2 + 1 times, so 2 or 3
            // idle actions are queued. A one-in-three draw then picks fail (6) over success (5).
            val count2: Int = random().nextInt(1, 3)
            r = 0
            while (r <= count2) {
                addCommand(2000, 4)
                r++
            }
            if (random().nextInt(3) == 0) {
                addCommand(2000, 6)
            } else {
                addCommand(2000, 5)
            }
        }
    }

    override fun getStateName(i: Int): String {
        if (i == 2000) {
            return "ACTION"
        }
        return super.getStateName(i)
    }

    override fun positionAtStart() {
        queueCommand(1001)
        queueCommand(1002)
        // With flag bit 1 the actor is placed straight on waypoint 18; otherwise it walks there
        // through commands 18 and 501.
        if (hasFlagBit(1)) {
            val position = pathProvider.getNode(18).position
            actor.setWorldX(position.getValues().get(0))
            actor.setWorldZ(position.getValues().get(1))
        } else {
            queueCommand(18)
            queueCommand(501)
        }
        // The order is command 14 with 40, then 502, then the start, drill_hole and start_2
        // actions.
        addCommand(14, 40)
        addCommand(502, 0)
        addCommand(2000, 0)
        addCommand(2000, 1)
        addCommand(2000, 2)
        playItemAnim(1, 1, "bucket", null, 0f, 1f, Point2(0f, -40f))
        super.positionAtStart()
    }

    override fun update2(dt: Long) {
        super.update2(dt)
        // dt arrives in milliseconds and is passed on to stopAndSetState in seconds.
        val i: Float = dt / 1000f

        if (getCurrentState() == 2000) {
            if (getCurrentCmd() == 5) {
                if (caughtFish == Companion.fishNames.last()) {
                    // Frame 185 at 30 fps is about 6.17 s of track time; before that point the
                    // fish and glare slots get the lit, whitened tint.
                    val glareStart: Float = 185 / 30f

                    val seqf: SpineTrackEntry = checkNotNull(getTrackEntries()[0])
                    val alpha =
                        Easing.smoothStep(
                            this.getElapsedTime(),
                            60f,
                            0.5f
                        )
                    // The transform is copied before landscape "light" is applied and white is
                    // blended by alpha. The glare slot receives a further 0.75 white blend on top.
                    val transform: FloatArray =
                        ColorUtils.copyTransform(this.getSpine().requestColorTransform())
                    getLandscapeView().getRoot().apply(transform, actor.getDistanceMeters(), "light")
                    val applied = ColorUtils.blend(transform, ColorValue(1f, 1f, 1f, alpha))
                    val time: Float = seqf.getTrackTime()
                    if (time < glareStart) {
                        val applied2 = ColorUtils.blend(applied, ColorValue(1f, 1f, 1f, 0.75f))
                        this.getSpine().setSlotColorTransform("fish", applied, true)
                        this.getSpine().setSlotColorTransform("fx_0003_glare_3", applied2, true)
                    }

                    // Track time is interpolated against frames 64 and 213 at 30 fps (about 2.13 s
                    // and 7.1 s).
                    val q1: Float = MathHelper.interpolate(
                        time,
                        64 / 30f,
                        213 / 30f
                    )
                    // This array is edited in place and then applied, unlike the copy above.
                    var transform3: FloatArray = this.getSpine().requestColorTransform()
                    val applied3 = ColorValue(1f, 0.9f, 0.3f, alpha * q1 * 0.5f)
                    getLandscapeView().getRoot().apply(transform3, actor.getDistanceMeters(), "ground")

                    // The golden light adds alpha * q1 * 0.5 times (1, 0.9, 0.3) to the colour
                    // channels. For example, alpha * q1 = 0.5 adds 0.25, 0.225 and 0.075.
                    transform3[0] += (applied3.getValues().get(0) * applied3.getValues().get(3))
                    transform3[1] += (applied3.getValues().get(1) * applied3.getValues().get(3))
                    transform3[2] += (applied3.getValues().get(2) * applied3.getValues().get(3))

                    this.getSpine().applyColorTransform()
                }
            }
            // Called on every update in state 2000, whatever the command, with showBucket passed
            // as the callback.
            stopAndSetState(0, i, { this.showBucket() })
        }
    }

    override fun getAnimDuration(track: Int, anim: String): Float {
        // Every scene animation reports timeScale3 as its duration.
        if (this.animationNames.contains(anim)) {
            return this.timeScale3
        }
        return super.getAnimDuration(track, anim)
    }

    override fun initActor() {
        super.initActor()
        // The bucket is created hidden and loaded from the grandpa zip and atlas; it is attached
        // only after loading finishes.
        val landscapeActor: LandscapeSpineActor = LandscapeSpineActor(this.getLandscapeView())
        landscapeActor.setVisible(false)
        landscapeActor.setName("bucket")
        landscapeActor.setZipName("grandpa")
        landscapeActor.setAtlasName("grandpa")
        landscapeActor.setAtlasNames(arrayOf("bucket.skel"))
        landscapeActor.setAnimationName("animation")
        landscapeActor.setScale(1.0f)
        landscapeActor.load { _ -> this.attachItem(landscapeActor) }
    }

    private fun attachItem(item: LandscapeSpineActor) {
        // While the landscape model is locked the bucket is not added to the container.
        if (!getLandscapeModel().locked) {
            getLandscapeModel().getContainer().addChild(item)
        }
    }

    private fun showBucket() {
        // The bucket animation is replayed only after the finish action (command 3), using the
        // same arguments as in positionAtStart.
        if (this.getCurrentCmd() == 3) {
            playItemAnim(
                1,
                1,
                "bucket",
                null,
                0f,
                1f,
                Point2(0f, -40f)
            )
        }
    }

    companion object {
        private val junkItems = listOf<String>("banka", "boot", "cola")
        /**
         * Order matters here: the last entry, gold_fish, is the one that triggers the glare and
         * light effects.
         */
        private val fishNames = listOf<String>("fish_1", "fish_2", "fish_3", "gold_fish")

        /**
         * Lets callers write WinterFishingScene(controller, actor), with i defaulting to 0.
         */
        operator fun invoke(controller: SceneController, actor: LandscapeSpineActor, i: Int = 0) = WinterFishingScene(controller, actor, i)
    }
}
