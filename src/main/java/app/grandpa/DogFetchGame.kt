/*
 * Runs a fetch game between the grandpa character and the dog, using states above 2000 for
 * throwing a stick, offering a sausage, petting and ending, and passing lower states to the base
 * scene. chooseAction picks the next states from the petting flag, the dog's waiting state, its
 * horizontal distance and the remaining throw count. startState sets up each custom state, and
 * update2 moves the stick or sausage prop actors every frame until the state hands back to state
 * 3. A throw has two phases: the stick eases toward an offset from the character, then the Spine
 * "stick" event sets stickInMouth and the stick flies along throwProgress from 0 to 1. initActor
 * must run before any throw or sausage state, because it creates the props that those update paths
 * require to be non-null.
 */
package app.grandpa

import village.entrance.EntranceScript
import animal.ScriptDogController
import scene.landscape.CharacterActor
import color.ColorUtils
import core.DebugFlags
import core.Logger
import mood.Mood
import events.EventBus
import geom.Point2
import app.actor.LandscapeSpineActor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import mathutil.MathHelper
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.nextInt
import rs.lib.mp.gl.actor.*
import rs.lib.mp.spine.getTimeScale
import rs.lib.mp.spine.getTrackTime
import rs.lib.mp.spine.isComplete
import scene.landscape.getPosition

/**
 * Fetch-game scene layered on HomeScene; the mood decides whether state 1009 is queued on a
 * walk-in start.
 */
class DogFetchGame(controller: SceneController, actor: LandscapeSpineActor, private val mood: Mood, type: Int) :
    HomeScene("grandpa_dog_play", controller, actor, type) {
    /**
     * Fraction from 0 to 1 of the current stick flight, reset to 0 by every throw state.
     */
    private var throwProgress = 0f
    /**
     * Set only by the "stick" animation event and cleared when a flight ends or the dog's
     * dispatcher calls hideStick; while true, update2 flies the stick instead of easing it.
     */
    private var stickInMouth = false
    /**
     * Set from outside through setPetting; once true, both throw states bail out to state 3 and
     * chooseAction queues the petting sequence.
     */
    private var petting = false
    private var stickActor: LandscapeSpineActor? = null
    private var sosiskaActor: LandscapeSpineActor? = null
    /**
     * Counts down on each throw or sausage state; when it reaches 0 with the dog close,
     * chooseAction switches to petting.
     */
    private var throwsLeft = getRandom().nextInt(THROW_COUNT_RANGE)
    private var sosiskaVisible = true

    companion object {
        /**
         * The range is inclusive, so a game allows 3, 4 or 5 throws.
         */
        private val THROW_COUNT_RANGE = 3..5
        private val DOG_OFFSET = Point2(-45f, 0f)
        val STICK_RELEASE_OFFSET = Point2(45f, 5f)
        private val SAUSAGE_START_OFFSET = Point2(-95f, -83f)
        private val TARGET_OFFSET2 = Point2(-36f, 70f)
        val IDLE_OFFSET = Point2(-45f, -0f)
        /**
         * Start and end angles in degrees for the catch flight; going from -37 to -397 spins the
         * stick one full turn.
         */
        private val CATCH_ROTATION_RANGE = Point2(-37f, -397f)
        val CATCH_SCALE = Point2(0.75f, 0.75f)
        val SAUSAGE_OFFSET = Point2(-9f, 5f)
        /**
         * Takes the truncated x of SAUSAGE_OFFSET minus 90, so -9 gives -99.
         */
        val START_ANGLE = SAUSAGE_OFFSET.getCoords()[0].toInt() - 90
        /**
         * Over-the-fence spin runs from 143 to -540 degrees, 683 degrees in all.
         */
        private val THROW_OVER_ROTATION_RANGE = Point2(143f, -540f)
    }

    /**
     * Index 0 serves both throw states, 1 petting and 2 the sausage.
     */
    private val animationNames = arrayOf("dog/throw_stick", "dog/pet_the_dog", "dog/sosiska")

    init {
        // Mode 1 makes positionAtStart place the character at landmark 1 instead of queuing the
        // walk-in states.
        setStartMode(1)
    }

    override fun startState(state: Int, flags: Int) {
        if (DebugFlags.isDebug && isLogEnabled()) {
            Logger.info("===" + this.actor.getName() + ".setState(" + getStateName(state) + ", $flags)")
        }
        // States below 2000 belong to the base scene
        if (state < 2000) {
            super.startState(state, flags)
            return
        }
        // Stored before the switch, so update2 and the nested startState(3) calls see the new
        // state.
        setCurrentState(state)
        setCurrentStateArg(flags)
        when (state) {
            2001, 2002 -> {
                // A throw requested while petting is active is dropped in favour of state 3.
                if (petting) {
                    startState(3)
                    return
                }
                // Each throw resets the flight and clears stickInMouth, so the stick eases toward
                // the character until the animation's "stick" event fires.
                throwsLeft--
                throwProgress = 0f
                stickInMouth = false
                val trackEntry = playAnimation(
                    0,
                    animationNames[0],
                    false,
                    true
                )
                // Each throw animation forwards its events to onStickAnimationEvent, which
                // launches the stick.
                trackEntry?.setListener(
                    { state, trackIndex, entry, animation ->
                        this@DogFetchGame.onStickAnimationEvent(
                            state,
                            trackIndex,
                            entry,
                            animation
                        )
                        Unit
                    })
                val dog = getDogScriptController()
                    ?: throw IllegalStateException("Required value was null.")
                // Earlier listeners are cleared first, so repeated throws leave only one hideStick
                // callback on the dog.
                dog.eventDispatcher.removeAll()
                dog.eventDispatcher.add {
                    this@DogFetchGame.hideStick()
                }
            }

            2003 -> {
                throwsLeft--
                setSosiskaVisible(true)
                sosiskaActor?.setVisible(false)
                // The velocity's components are zeroed before the sausage animation plays.
                velocity.x = 0f
                velocity.y = 0f
                velocity.z = 0f
                playAnimation(0, animationNames[2], false)
            }

            2004 -> {
                setHeadVariation(CharacterActor.HeadVariationType.RANDOM)
                playAnimation(0, animationNames[1], false, false, false, 1.0f)
            }

            // Hides the stick, announces the end of the game, then falls back to base state 3.
            2005 -> {
                setHeadVariation(CharacterActor.HeadVariationType.RANDOM)
                stickActor?.setVisible(false)
                getEventBus().post(EventBus.Event("dog_fetch_finish", this))
                startState(3)
            }
        }
    }

    /**
     * Posts the finish event here too, so listeners also hear when the game is reset midway, and
     * disposes both props.
     */
    override fun reset() {
        super.reset()
        getEventBus().post(EventBus.Event("dog_fetch_finish", this))
        stickActor?.dispose()
        sosiskaActor?.dispose()
    }

    override fun positionAtStart() {
        val dog = getDogScriptController()
        // With a dog present, the scene is cancelled unless start mode is 2 or isDogReady holds.
        if (dog != null && !isStartMode(2) && !isDogReady()) {
            cancel()
            return
        }
        queueState(1001)
        queueState(1002)
        if (isStartMode(1)) {
            // In start mode 1 the character is placed 30 units from landmark 1; otherwise it walks
            // in through the queued base states.
            val navRequest = getLandmarks().getLandmark(1)
            val pos = navRequest.getPosition().offset(30f)
            this.actor.setWorldX(pos.getCoords()[0])
            this.actor.setWorldZ(pos.getCoords()[1])
        } else {
            queueState(18)
            queueState(501)
            if (mood.isHappy() && !isBusy()) {
                queueState(1009)
            }
            queueState(12, 0)
            queueState(13, 30)
            queueState(15, 1)
            queueState(502, 0)
        }
        setHeadVariation(CharacterActor.HeadVariationType.TARGET, this.getDogActor())
        super.positionAtStart()
    }

    override fun update2(delta: Long) {
        super.update2(delta)
        // delta is in milliseconds and dt is capped at 0.1 s, so a 16 ms frame gives 0.016, while
        // a 500 ms stall still gives only 0.1.
        val dt = min(delta / 1000f, 0.1f)
        when (getCurrentState()) {
            2001 -> {
                if (petting) {
                    startState(3)
                    return
                }
                if (stickInMouth) {
                    // Stick flies towards the dog until the catch animation ends
                    val wrapper = this.getDogScriptController()
                        ?: throw IllegalStateException("Required value was null.")
                    val trackEntry = wrapper.trackEntries[0]
                        ?: throw IllegalStateException("Required value was null.")
                    val trackTime = trackEntry.getTrackTime()
                    // Time left until the dog's track reaches 1 s, scaled by its time scale: a
                    // track time of 0.4 at scale 1 leaves 0.6 s.
                    val duration = (30.0f / 30.0f - trackTime) / trackEntry.getTimeScale()
                    val startPos =
                        Point2(actor.getWorldX(), actor.getWorldY()).plus(SAUSAGE_START_OFFSET)
                    val endPos = Point2(wrapper.actor.getWorldX(), wrapper.actor.getWorldY()).minus(TARGET_OFFSET2)
                    // Closes dt/duration of the remaining gap, so progress 0.5 with dt 0.1 and
                    // duration 0.6 becomes about 0.583; it reaches 1 once dt covers the remaining
                    // duration.
                    throwProgress += (1.0f - throwProgress) * dt / duration
                    val posNext = startPos.plus(endPos.minus(startPos).times(throwProgress))
                    val activeStickActor = stickActor
                        ?: throw IllegalStateException("Required value was null.")
                    activeStickActor.setWorldX(posNext.getCoords()[0])
                    activeStickActor.setWorldY(posNext.getCoords()[1])
                    activeStickActor.setWorldZ(this.actor.getWorldZ())
                    // Both CATCH_SCALE components are 0.75, so the scale stays at 0.75 throughout
                    // the flight.
                    activeStickActor.setScale(CATCH_SCALE.getCoords()[0] + (CATCH_SCALE.getCoords()[1] - CATCH_SCALE.getCoords()[0]) * throwProgress)
                    activeStickActor.setRotation(
                        (CATCH_ROTATION_RANGE.getCoords()[0] + (CATCH_ROTATION_RANGE.getCoords()[1] - CATCH_ROTATION_RANGE.getCoords()[0]) * throwProgress) * 0.017453292f
                    )
                    if (throwProgress >= 1.0f) {
                        stickInMouth = false
                        activeStickActor.setVisible(false)
                        this.getEventBus().post(EventBus.Event("dog_fetch_catch", this))
                    }
                } else if (throwProgress > 1.0E-6f || getDogScriptController()?.isWaiting() == true) {
                    startState(3)
                } else {
                    moveStickToMouth(dt)
                }
            }

            2003 -> {
                // Runs until animateSosiskaIn reports that the sausage has settled.
                this.updateUntil(dt) {
                    this@DogFetchGame.animateSosiskaIn(dt)
                }
            }

            2004 -> {
                simpleStateUpdate(0, dt)
            }

            2002 -> {
                if (petting) {
                    startState(3)
                    return
                }
                if (stickInMouth) {
                    // Stick flies over the fence to the landmark
                    val startPos =
                        Point2(actor.getWorldX(), actor.getWorldY()).plus(SAUSAGE_START_OFFSET)
                    val navRequest = getLandmarks().getLandmark(5)
                    val targetPos = navRequest.getPosition().copy()
                    // The target lies to the left of landmark 5 by the body width plus 40, at
                    // ground height y = 0.
                    val left = targetPos.getCoords()[0] - (getBodyWidth() + 40.0f)
                    targetPos.x = left
                    targetPos.y = 0.0f
                    val duration = 1.0f
                    // The over-the-fence flight is linear over 1 s, clamped so that it ends at
                    // exactly 1.
                    throwProgress += dt / duration
                    throwProgress = throwProgress.coerceIn(0.0f, 1.0f)
                    val posNext = startPos.plus(targetPos.minus(startPos).times(throwProgress))
                    val activeStickActor = stickActor
                        ?: throw IllegalStateException("Required value was null.")
                    activeStickActor.setWorldX(posNext.getCoords()[0])
                    activeStickActor.setWorldY(posNext.getCoords()[1])
                    activeStickActor.setWorldZ(actor.getWorldZ())
                    activeStickActor.setScale(CATCH_SCALE.getCoords()[0] + (CATCH_SCALE.getCoords()[1] - CATCH_SCALE.getCoords()[0]) * throwProgress)
                    activeStickActor.setRotation(
                        (THROW_OVER_ROTATION_RANGE.getCoords()[0] + (THROW_OVER_ROTATION_RANGE.getCoords()[1] - THROW_OVER_ROTATION_RANGE.getCoords()[0]) * throwProgress) * 0.017453292f
                    )
                    if (throwProgress >= 1.0f) {
                        stickInMouth = false
                        startState(3)
                    }
                } else {
                    moveStickToMouth(dt)
                }
            }

            3 -> {
                // Hands the frame to the base scene's state 3.
                super.startState(3, 0)
            }
        }
    }

    /**
     * Waits until track 0 is missing or complete. The first call after that hides the slot and
     * shows the prop at the "sosiska" bone plus SAUSAGE_OFFSET, and later calls ease its scale and
     * height toward their targets. Returns true once the scale is within 0.01 of its target.
     */
    private fun animateSosiskaIn(dt: Float): Boolean {
        val trackEntry = getTracks()[0]
        val requireNotNull = sosiskaActor ?: throw IllegalStateException("Required value was null.")
        if (trackEntry == null || trackEntry.isComplete()) {
            val pos = getBonePosition("sosiska")
            if (requireNotNull.isVisible()) {
                // alpha = e^-dt keeps this fraction of the gap, so dt 0.1 gives about 0.905,
                // closing roughly 9.5% per frame independent of frame rate.
                val alpha = Math.exp((-dt * 1.0f).toDouble()).toFloat()
                val targetScale = 0.70312494f
                requireNotNull.setScale(targetScale + (requireNotNull.getScale() - targetScale) * alpha)
                val y = pos.getCoords()[1] + SAUSAGE_OFFSET.getCoords()[1] + 6.0f
                requireNotNull.setWorldY(y + (requireNotNull.getWorldY() - y) * alpha)
                if (Math.abs(requireNotNull.getScale() - 0.70312494f) < 0.01f) {
                    return true
                }
            } else {
                setSosiskaVisible(false)
                requireNotNull.setVisible(true)
                requireNotNull.setScale(0.78124994f)
                requireNotNull.setWorldPositionXY(pos.plus(SAUSAGE_OFFSET))
                requireNotNull.setWorldZ(this.actor.getWorldZ())
            }
        }
        return false
    }

    override fun chooseAction() {
        val dog = getDogScriptController()
        // Petting overrides everything else, adding a head-pet state only while the dog reports
        // isFetching.
        if (petting) {
            if (dog != null && dog.isFetching) {
                queueState(2004)
            }
            queueState(2005)
            queueState(14, 2)
            queueState(18)
            queueState(500)
            queueState(5)
            return
        }
        if (dog == null) return

        // Nothing is chosen until the dog is waiting, so chooseAction does nothing on the frames
        // in between.
        if (!dog.isWaiting()) return

        val dx = abs(this.actor.getWorldX() - dog.actor.getWorldX())
        // If the dog is more than 200 units away, a coin flip picks a jump throw or the sausage.
        if (dx > 200.0f) {
            val rngResult = getRandom().nextInt(2)
            when (rngResult) {
                0 -> {
                    queueState(2001)
                    queueState(19)
                    this.getEventBus().post(EventBus.Event("dog_fetch_jump", this))
                }

                1 -> {
                    queueState(2003)
                    queueState(19)
                    this.getEventBus().post(EventBus.Event("dog_fetch_sausage", this))
                }
            }
        } else if (throwsLeft > 0) {
            // If the dog is close and throws remain, a coin flip either sends the dog back or
            // throws over the fence.
            val rngResult2 = getRandom().nextInt(2)
            when (rngResult2) {
                0 -> {
                    this.getEventBus().post(EventBus.Event("dog_fetch_go_to_initial", this))
                }

                1 -> {
                    // The upper bound is exclusive, so the value falls between -120 and 119; it
                    // becomes the 2002 state argument and rides along in the event.
                    val random = getRandom().nextInt(-120, 120)
                    queueState(2002, random)
                    queueState(19)
                    this.getEventBus().post(
                        EventBus.Event("dog_fetch_throwover_start", this, random)
                    )
                }
            }
        } else {
            // Throws are used up, so the game moves to petting and then the ending states.
            this.getEventBus().post(EventBus.Event("dog_fetch_pet", this))
            queueState(2004)
            queueState(2005)
            queueState(14, 2)
            queueState(18)
            queueState(500)
            queueState(5)
        }
    }

    private fun isDogReady(): Boolean {
        val dog = getDogScriptController()
        // Ready means a variant other than 4, a depth of at most 350 and an alpha of at least 0.9.
        return dog != null && dog.getVariant() != 4 && this.getDogActor().getWorldZ() <= 350.0f && this.getDogActor().content.getAlpha() >= 0.9f
    }

    private fun getDogActor(): LandscapeSpineActor {
        // checkNotNull throws IllegalStateException if the landscape has no "dog" actor.
        return checkNotNull(landscapeModel.findActor("dog"))
    }

    private fun moveStickToMouth(dt: Float) {
        val activeStickActor = stickActor ?: throw IllegalStateException("Required value was null.")
        val trackEntry = getTracks()[0] ?: throw IllegalStateException("Required value was null.")
        val trackTime = trackEntry.getTrackTime()
        // Maps track time over the first 20/30 s to 0 to 1; after that the stick is hidden.
        val lerpSquared = MathHelper.inverseLerp(trackTime, 0.0f, 20.0f / 30.0f)
        if (lerpSquared > 1.0f) {
            activeStickActor.setVisible(false)
        } else {
            val current = activeStickActor.getWorldPositionXY()
            val basePos = this.actor.getWorldPositionXY().plus(DOG_OFFSET)
            // Keeps e^(-4dt) of the distance to the character plus DOG_OFFSET, so a 0.016 s frame
            // closes about 6% of the gap.
            val factor = Math.exp((-dt * 4.0f).toDouble()).toFloat()
            activeStickActor.setWorldPositionXY(basePos.plus(current.minus(basePos).times(factor)))
        }
    }

    /**
     * Returns null unless the dog's script is a ScriptDogController currently running an
     * EntranceScript.
     */
    private fun getDogScriptController(): EntranceScript? {
        val script = getDogActor().getScript()
        val walker = script as? ScriptDogController
        return walker?.getCurrentScript() as? EntranceScript
    }

    override fun initActor() {
        super.initActor()
        if (getDogScriptController() != null && isDogReady()) {
            this.getEventBus().post(EventBus.Event("dog_fetch_start", this, this.getPlaceIndex()))
        } else {
            // The dog is called in after positionAtStart has looked for a dog that is there and not
            // ready: called in now, it would be found there, not ready yet, and cancel the scene.
            landscape.threadController.runLater {
                if (!isRunning) return@runLater
                getDogActor().load { actor ->
                    this@DogFetchGame.onDogActorCreated(actor)
                }
            }
        }
        // Both props start at the same scale, and their callback restarts their looping animation.
        this.stickActor = createPropActor(
            "stick",
            "animation",
            0.78124994f,
            { actor -> this@DogFetchGame.resetStickAnimation(actor) })
        this.sosiskaActor = createPropActor(
            "sosiska",
            "animation",
            0.78124994f,
            { actor -> this@DogFetchGame.resetSosiskaAnimation(actor) })
    }

    private fun onDogActorCreated(actor: LandscapeSpineActor) {
        // The cast here is unchecked and throws ClassCastException if the dog has a different
        // script.
        val wrapper = this.getDogActor().getScript() as ScriptDogController
        wrapper.requestAction(3)
        this.getEventBus().post(EventBus.Event("dog_fetch_start", this, this.getPlaceIndex()))
    }

    private fun resetStickAnimation(actor: LandscapeSpineActor) {
        // A zero default mix makes the loop start without a crossfade.
        actor.spine.defaultMix = 0.0f
        actor.spine.setAnimation(0, "animation", true)
    }

    private fun resetSosiskaAnimation(actor: LandscapeSpineActor) {
        actor.spine.defaultMix = 0.0f
        actor.spine.setAnimation(0, "animation", true)
    }

    fun setPetting(value: Boolean) {
        this.petting = value
    }

    /**
     * Alpha 1 or 0 on the skeleton's "sosiska" slot shows or hides the sausage drawn in the
     * character itself.
     */
    private fun setSosiskaVisible(value: Boolean) {
        sosiskaVisible = value
        val color = ColorUtils.createTransform(if (value) 1.0f else 0.0f)
        this.getSpineObject().setSlotColorTransform("sosiska", color)
    }

    private fun onStickAnimationEvent(
        state: SpineAnimationState,
        trackIndex: Int,
        entry: SpineTrackEntry,
        eventName: String
    ) {
        // The stick only goes airborne on the "stick" event (type 5, SpineTrackEntry.EVENT).
        if (trackIndex == 5 && eventName == "stick") {
            this.stickInMouth = true
            this.stickActor?.setVisible(true)
        }
    }

    /**
     * Registered on the dog's dispatcher in startState, so the dog can end a flight early.
     */
    private fun hideStick() {
        stickInMouth = false
        stickActor?.setVisible(false)
    }

    fun getStickActor(): LandscapeSpineActor? = stickActor

    fun getSosiskaActor(): LandscapeSpineActor? = sosiskaActor

    /**
     * These names appear only in the debug log written by startState.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            2001 -> "THROW_IN_MOUTH"
            2002 -> "THROW_OVER"
            2003 -> "SAUSAGE"
            2004 -> "PET_HEAD"
            2005 -> "END_GAME"
            else -> super.getStateName(state)
        }
    }

}
