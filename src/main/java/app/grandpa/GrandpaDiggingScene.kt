/*
 * Runs a home-scene episode in which the actor digs along the ground, may dig one deep hole with a
 * separate overlay skeleton, and then leaves. positionAtStart picks a location and queues the
 * approach, and updateBehavior queues the next batch of actions. startState turns each scene state
 * (2000 and up) into animations and prop changes, and update2 drives movement and completion for
 * the active state. The flags shovelActive, shovelAltActive and chestActive record which props are
 * attached, so each setter acts only on a change. Rain or more than 180 seconds of elapsed time
 * switches every path to the leaving sequence.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import mood.Mood
import core.DebugFlags
import core.Logger
import core.StateUtil
import events.EventBus
import geom.Point2
import kotlin.math.abs
import kotlin.math.sqrt
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.gl.actor.*
import rs.lib.mp.spine.getAnimationName
import rs.lib.mp.spine.getState
import rs.lib.mp.spine.getTrackDuration
import rs.lib.mp.spine.getTrackTime
import rs.lib.mp.spine.setDefaultMix
import scene.landscape.point

class GrandpaDiggingScene(controller: SceneController, actor: LandscapeSpineActor, private val mood: Mood, passedFlags: Int = 0) : HomeScene("grandpa_digging", controller, actor, passedFlags), EventBus.EventListener {
    /**
     * Set by the rain event and never cleared in this class; it ends digging in both
     * updateBehavior and update2.
     */
    private var raining = false
    /**
     * Once true, update2 lowers the overlay skeleton's alpha every frame.
     */
    private var fading = false
    /**
     * Location id picked in positionAtStart, 36 or 20; it is reused as the parameter of action 1
     * in every leaving sequence.
     */
    private var variant2 = 0
    /**
     * Overlay skeleton loaded in initActor, shown at the actor's feet during state 2006 and
     * disposed in reset.
     */
    private var digAddActor: LandscapeSpineActor? = null
    /**
     * These three flags mirror which prop is attached, so repeated show or hide calls do nothing.
     */
    private var shovelActive = false
    private var shovelAltActive = false
    private var chestActive = false
    /**
     * Indexed directly by state parameters: state 2004 plays animNames[stateParam], so action
     * (2004, 5) plays dig_sweat and (2004, 16) plays forgot_something.
     */
    private val animNames = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something")
    /**
     * Animations for the overlay skeleton; index 2 is also its first animation in initActor.
     */
    private val digAnimNames: Array<String> = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Fixed at construction as 0 or 1: 0 repeats short dig walks, and 1 digs one deep hole and
     * leaves.
     */
    private val digType = randomizer.nextInt(2)
    /**
     * Reset to the actor position each time state 2000 starts, so that state's parameter is a
     * distance from that start point.
     */
    private var targetPosition = Point2(0f, 0f)
    /**
     * Set by state 2005; updateBehavior compares the actor's x against it to keep the dig line
     * within 125 units.
     */
    private var homePosition = Point2(0f, 0f)

    init {
        setStartFlags(1)
        setChangeLocked(true)
    }

    private fun revealChest() {
        setChestVisible(true)
    }

    /**
     * Reached from update2 through state 2006's simpleStateUpdate, while stateParam still holds
     * the hole variant: 2 shows the chest, and 3 shows both shovel attachments.
     */
    private fun finishDigAnimation() {
        fading = true
        val t = stateParam
        if (t == 2) {
            setChestVisible(true)
        } else if (t == 3) {
            setShovelVisible(true)
            setShovelAltVisible(true)
        }
    }

    /**
     * Example: with timeScale 1, mood level 0 gives 0.7 and level 1 gives 1.0; a larger timeScale
     * lowers the result.
     */
    @JvmName("moodSpeedScale") private fun getSpeedScale(): Float {
        return (0.7f + 0.3f * mood.level()) / timeScale
    }

    private val spineObject2: SpineObject?
        get() = digAddActor?.spine

    /**
     * Attaches with first argument 1 where setShovelVisible uses 0; both use the item name shovel,
     * so hiding either one clears it.
     */
    private fun setShovelAltVisible(isVisible: Boolean) {
        if (isVisible == shovelAltActive) return
        shovelAltActive = isVisible
        if (isVisible) {
            attachItemToHand2(1, 0, "shovel", null, 0f, 1f, Point2(-65f, 55f).rotate(-130f), Point2(0f), 0f, 130f)
        }  else {
            clearItem("shovel")
        }
    }

    private fun setShovelVisible(isVisible: Boolean) {
        if (isVisible == shovelActive) return
        shovelActive = isVisible
        if (isVisible) {
            attachItemToHand2(0, 0, "shovel", null, 0f, 1f, Point2(-65f, 55f).rotate(-130f), Point2(0f), 0f, 130f)
        }  else {
            clearItem("shovel")
        }
    }

    /**
     * Completion handler for hole variant 0: plays climb_out on track 0 and drops the shovel.
     */
    private fun onDigHoleComplete() {
        playAnimationWithDefaults(0, animNames[10], false)
        setShovelVisible(false)
    }

    /**
     * Variant 1: plays throw_out_oil, then scratch_head passed with an extra true flag, while the
     * overlay switches to oil_jet.
     */
    private fun onShovelThrowComplete() {
        playAnimationWithDefaults(0, animNames[7], false)
        playAnimationWithDefaults(0, animNames[15], false, true)
        spineObject2?.setAnimation(0, digAnimNames[2], false)
        setShovelVisible(false)
    }

    /**
     * Variant 2: plays throw_out_treasure, then climb_out_treasure and hole_treasure with the
     * extra true flag; finishDigAnimation shows the chest.
     */
    private fun onTreasureThrowComplete() {
        playAnimationWithDefaults(0, animNames[9], false)
        playAnimationWithDefaults(0, animNames[12], false, true)
        playAnimationWithDefaults(0, animNames[14], false, true)
        setShovelVisible(false)
    }

    /**
     * Variant 3: plays throw_out_shovel, climb_out_shovel and hole_shovel; the shovel is not
     * hidden here, and finishDigAnimation shows both shovel attachments.
     */
    private fun onTreasureClimbComplete() {
        playAnimationWithDefaults(0, animNames[8], false)
        playAnimationWithDefaults(0, animNames[11], false, true)
        playAnimationWithDefaults(0, animNames[13], false, true)
    }

    private fun setChestVisible(isVisible: Boolean) {
        if (isVisible == chestActive) return
        chestActive = isVisible
        if (isVisible) {
            attachItemToHand2WithDefaults(0, 2, "chest", null, 0f, 1f, Point2(0f, 10f))
        } else {
            clearItem("chest")
        }
    }

    /**
     * Called in 1 of 5 starts without flag bit 1, with variant2 as its argument, so the value 36
     * takes the branch that queues (14, 34).
     */
    private fun queueDigIntro(variant: Int) {
        addActionWithDefaults(501)
        if (mood.isActive() && !this.isOutfitLocked()) {
            addActionWithDefaults(1009)
        }
        if (variant == 20) {
            addAction(14, 3)
        } else {
            addAction(14, 34)
        }
        addActionWithDefaults(7)
        addAction(2004, 16)
        addAction(14, 2)
        addActionWithDefaults(18)
        addAction(500, 0)
        addAction(4, 1000)
    }

    /**
     * States below 2000 belong to the base scene; the others are recorded with their parameter
     * first, because the branches below and update2 read stateParam.
     */
    override fun startState(state: Int, duration: Int) {
        if (DebugFlags.isDebug && this.isLoggingEnabled()) {
            Logger.info("===" + actor.getName() + ".setState(" + getStateName(state) + ", " + duration + ")")
        }
        if (state < 2000) {
            super.startState(state, duration)
            return
        }
        recordState(state)
        recordStateParam(duration)
        when (state) {
            // DIGS: loops the dig walk from the current position; update2 moves the actor and
            // returns to state 3 after stateParam units.
            2000 -> {
                targetPosition = actorPosition
                playAnimationWithDefaults(0, animNames[state - 2000], true)
            }
            // TREASURE: plays dig_treasure once; update2 reveals the chest through
            // simpleStateUpdate.
            2002 -> {
                playAnimationWithDefaults(0, animNames[state - 2000], false)
            }
            // ACTION: the parameter doubles as an index into animNames, so it has to stay below
            // 17.
            2004 -> {
                playAnimationWithDefaults(0, animNames[stateParam], false)
            }
            // BEGIN_LINE: stores the line start, then hands straight back to state 3.
            2005 -> {
                homePosition = actorPosition
                setStateWithDefaults(3)
            }
            // DIG_DEEP: the actor plays dig_hole while the overlay copies its direction and starts
            // its own dig_hole with no mix; parameters 0 to 3 pick the completion handler, and any
            // other value attaches none.
            2006 -> {
                val entry = playAnimationWithDefaults(0, animNames[6], false)
                digAddActor?.setDirection(actor.getDirection())
                spineObject2?.setDefaultMix(0f)
                spineObject2?.setAnimation(0, digAnimNames[0], false)
                val type = stateParam
                if (type == 0) {
                    entry?.runOnComplete {
                        onDigHoleComplete()
                    }
                } else if (type == 1) {
                    entry?.runOnComplete {
                        onShovelThrowComplete()
                    }
                } else if (type == 2) {
                    entry?.runOnComplete {
                        onTreasureThrowComplete()
                    }
                } else if (type == 3) {
                    entry?.runOnComplete {
                        onTreasureClimbComplete()
                    }
                }
            }
            // SHOW_SPADE: parameter 1 attaches the shovel, and any other value removes it.
            2007 -> {
                setShovelVisible(stateParam == 1)
                setStateWithDefaults(3)
            }
        }
    }

    /**
     * Only rain events count; each one sets raining and queues action 9.
     */
    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            raining = true
            addAction(9, 0)
        }
    }

    /**
     * Dig and dig_sweat turn with diging/rotation, other scene animations use rotation/0, and
     * facing away from the front gives no rotation animation.
     */
    override fun mapRotationAnim(walkAnim: String, isFront: Boolean): String? {
        return when {
            walkAnim == animNames[0] || walkAnim == animNames[5] -> if (isFront) animNames[4] else null
            walkAnim in animNames -> if (isFront) "rotation/0" else null
            else -> super.mapRotationAnim(walkAnim, isFront)
        }
    }

    override fun getStepDistance(): Float {
        val entry = spine.getState().getCurrent(0) ?: return 0f
        val name = entry.getAnimationName() ?: return 0f
        // Fraction of the current loop: trackTime 2.7 over duration 1 gives 0.7, which lies inside
        // the window below and yields half a step. A zero duration yields NaN, which fails both
        // comparisons and returns 0.
        val phase = (entry.getTrackTime() / entry.getTrackDuration()) % 1f
        if (name == animNames[0]) {
            // The dig walk only moves during this part of its cycle
            if (0.67391306f <= phase && phase <= 0.8152174f) {
                return stepSize * 0.5f
            }
            return 0f
        }
        return super.getStepDistance()
    }

    /**
     * Switches without blending when leaving hole_shovel or when entering dig_start2, dig_finish2,
     * throw_out_shovel or throw_out_treasure.
     */
    override fun getBlendDuration(cur: String, next: String): Float {
        if (cur == animNames[13]) {
            return 0f
        }
        if (listOf(animNames[1], animNames[3], animNames[8], animNames[9]).contains(next)) {
            return 0f
        }
        return super.getBlendDuration(cur, next)
    }

    override fun updateBehavior() {
        // True only while track 0 plays the dig walk; it decides between continuing a line and
        // starting one.
        val isDigging = trackAnimNames[0] in listOf(animNames[0])
        // Rain or more than 180 seconds of elapsed time ends the scene: finish animation, take the
        // shovel in hand, walk back to the chosen location and leave.
        if (raining || elapsedTime > 180f) {
            // The method returns after this batch, so no dig actions are queued while this
            // condition holds.
            addAction(2004, 3)
            addAction(2007, 1)
            addAction(1, variant2)
            addAction(14, 2)
            addActionWithDefaults(18)
            addAction(500, 0)
            addAction(5, 0)
            return
        }
        when (digType) {
            0 -> {
                if (isDigging) {
                    // One time in five, a digging line ends with the treasure animation and the
                    // actor leaves.
                    if (randomizer.nextInt(5) == 0) {
                        addAction(2002, 0)
                        addAction(1, variant2)
                        addAction(14, 2)
                        addActionWithDefaults(18)
                        addAction(500, 0)
                        addAction(5, 0)
                    } else {
                        // Lower mood raises the chance of a sweat pause: level 0.75 gives
                        // sqrt(0.25) = 0.5, a 50% chance, and level 1 gives none.
                        val progress = sqrt(1f - mood.level())
                        val killTime = randomizer.nextFloat() < progress
                        val distanceFromHome = actor.getWorldX() - homePosition.toArray()[0]
                        // More than 125 units right of the line start, this queues action 502 with
                        // 0, a new line start and a short 10-unit dig; the left case below uses
                        // 502 with 1.
                        if (distanceFromHome > 0 && abs(distanceFromHome) > 125f) {
                            if (killTime) {
                                addAction(2004, 5)
                            }
                            addAction(502, 0)
                            addActionWithDefaults(2005)
                            addAction(2000, 10)
                        } else if (distanceFromHome < 0 && abs(distanceFromHome) > 125f) {
                            if (killTime) {
                                addAction(2004, 5)
                            }
                            addAction(502, 1)
                            addActionWithDefaults(2005)
                            addAction(2000, 10)
                        } else {
                            // Within 125 units both choices cover 140 units, either as 75 plus 65
                            // around a sweat pause or as one 140-unit walk, because each 2000
                            // state measures from its own start.
                            if (killTime) {
                                addAction(2000, 75)
                                addAction(2004, 5)
                                addAction(2000, 65)
                            } else {
                                addAction(2000, 140)
                            }
                        }
                    }
                } else {
                    // Reached when the actor is not yet in the dig walk: hide the carried shovel, play
                    // rotation, mark the line start and begin digging.
                    addAction(2007, 0)
                    addAction(2004, 1)
                    addActionWithDefaults(2005)
                    addAction(2000, 10)
                }
            }
            // Single deep hole: start a line, dig 10 units, pick a hole variant, then leave.
            1 -> {
                addAction(2007, 0)
                addAction(2004, 1)
                addActionWithDefaults(2005)
                addAction(2000, 10)
                // nextInt(4) yields 0 to 3, which matches the four completion handlers of state
                // 2006.
                addAction(2006, randomizer.nextInt(4))
                addAction(1, variant2)
                addAction(14, 2)
                addActionWithDefaults(18)
                addAction(500, 0)
                addAction(5, 0)
            }
        }
    }

    /**
     * Names only the scene states; startState uses the result in its debug log.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            2004 -> return "ACTION"
            2000 -> return "DIGS"
            2007 -> return "SHOW_SPADE"
            2005 -> return "BEGIN_LINE"
            2006 -> return "DIG_DEEP"
            2002 -> return "TREASURE"
            else -> return super.getStateName(state)
        }
    }

    /**
     * Releases the overlay skeleton, both props and the rain listener before the base reset.
     */
    override fun reset() {
        digAddActor?.dispose()
        clearItem("chest")
        clearItem("shovel")
        landscapeView.removeListener(this)
        super.reset()
    }

    override fun positionAtStart() {
        var treasureSpot = Point2(0f)
        variant2 = listOf(36, 20).random()

         if (variant2 == 20) {
            // For location 20 the target lies beyond it, on the side away from location 3: with
            // location 3 at x 100 and location 20 at x 300, the offset is 198 and the target x is
            // 498.
            treasureSpot = locations.byId(variant2).point().subtract(locations.byId(3).point()).multiply(0.99f)
            targetPosition = locations.byId(variant2).point().add(treasureSpot)
        } else {
            targetPosition = locations.byId(variant2).point()
        }

        addAction(1001, 0)
        addAction(1002, 0)

        // With flag bit 1 the actor is placed straight at the target instead of walking there; the
        // point's second component is used as world z.
        if (hasFlagBit(1)) {
            actor.setWorldX(targetPosition.toArray()[0])
            actor.setWorldZ(targetPosition.toArray()[1])

            if (variant2 == 20) {
                setPlacement(2)
            }
        } else {
            if (randomizer.nextInt(5) == 0) {
                queueDigIntro(variant2)
            }
            
            addAction(2007, 1)
            addActionWithDefaults(18)
            addActionWithDefaults(501)
            if (mood.isActive() && !this.isOutfitLocked()) {
                addActionWithDefaults(1009)
            }
            if (variant2 == 20) {
                addAction(14, 3)
                // For location 20 the offset is passed as two truncated integers through actions
                // 12 and 13, ahead of action 11.
                addAction(12, treasureSpot.toArray()[0].toInt())
                addAction(13, treasureSpot.toArray()[1].toInt())
                addAction(11, variant2)
            } else {
                addAction(14, variant2)
            }
            addActionWithDefaults(7)
        }
        super.positionAtStart()
        // Registered after the base positioning; reset removes it.
        landscapeView.addListener("rain", this)
    }

    override fun update2(time: Long) {
        super.update2(time)
        val deltaTime = time.toFloat() / 1000f
        when (currentState) {
            2000 -> {
                // Pushes along x in the facing direction; while the step distance is zero the
                // speed cap is 6 instead of walkSpeed, so the walk advances in bursts.
                val speedSign: Int = StateUtil.directionSign(direction)
                val speed = getStepDistance()
                val maxSpeed = if (speed > 0) walkSpeed else 6f
                applyForce(Point2((speed * speedSign), 0f), maxSpeed, deltaTime)
                val distance = abs(actor.getWorldX() - targetPosition.toArray()[0])
                // Rain, the 180-second limit or covering stateParam units from the start point
                // ends the walk.
                if (raining || elapsedTime > 180f || distance >= stateParam) {
                    setStateWithDefaults(3)
                }
            }
            2002 -> {
                simpleStateUpdate(0, deltaTime) {
                    revealChest()
                }
            }
            2004 -> {
                simpleStateUpdateWithDefaults(0, deltaTime)
            }
            2006 -> {
                // Keeps the overlay on the actor every frame, raised by 4 in y.
                digAddActor?.setVisible(true)
                digAddActor?.setWorldX(actor.getWorldX())
                digAddActor?.setWorldY(actor.getWorldY() + 4)
                digAddActor?.setWorldZ(actor.getWorldZ())
                simpleStateUpdate(0, deltaTime) {
                    finishDigAnimation()
                }
            }
        }
        val digAnimActor = spineObject2
        if (fading && digAnimActor != null) {
            // Lowers alpha by 1/9 per second, so an alpha of 1 reaches 0 after 9 seconds.
            digAnimActor.setAlpha(digAnimActor.getAlpha() - deltaTime / 9f)
        }
    }

    /**
     * The cast throws for any event that is not an EventBus.Event.
     */
    override fun onEvent(event: Any) {
        onRainEvent(event as EventBus.Event)
    }

    /**
     * dig_hole and throw_out_oil ignore mood and return 1 / timeScale; other scene animations
     * return the mood-based value.
     */
    override fun getAnimDuration(track: Int, animName: String): Float {
        when (animName) {
            animNames[6], animNames[7] -> return 1 / timeScale
        }
        return if (animName in animNames) getSpeedScale() else super.getAnimDuration(track, animName)
    }

    override fun initActor() {
        super.initActor()
        loadSkeletonWithDefaults("chest","animation", 1f)
        loadSkeletonWithDefaults("shovel","animation", 1f)
        // Only the overlay skeleton is kept; it starts on oil_jet and uses the actor's scale.
        digAddActor = loadSkeletonWithDefaults("diging_add",digAnimNames[2], actor.getScale())
    }

    companion object
}
