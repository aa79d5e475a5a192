/*
 * Runs a scripted exercise routine for a spine-animated character. At start it picks a hotspot and
 * an offset, queues setup commands and then one of three randomised exercise sequences chosen by
 * variant, adds closing commands, and only then defers to the base class. Queued codes of 2000 or
 * above are later handled by setState, which plays the matching animation on track 0; lower codes
 * go to the base scene. update2 advances those states each frame and, for the two moonwalk states,
 * slides the actor along X from the track's progress. The remaining overrides use the same
 * animation table for attachments, rotation, speed and durations.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import core.AppEnvironment
import core.DebugFlags
import core.Logger
import geom.Point2
import mathutil.MathHelper
import mood.Mood
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random

class GrandpaWorkoutActor(
    controller: SceneController,
    actor: LandscapeSpineActor,
    private val variant: Int,
    private val mood: Mood,
    defaultCmd: Int = 0,
) : HomeScene("grandpa_workout", controller, actor, defaultCmd) {

    /**
     * Reciprocal of the scene time scale, recomputed in every update2 and returned by
     * getAnimDuration for the listed animations; it stays 1 until the first update, and a time
     * scale of 2 gives 0.5.
     */
    private var timeScale4 = 1f
    /**
     * Animation names looked up by index in setState, canAttachItem, getMoonwalkSpeedScale and
     * getAnimDuration; LOTOS_FLY uses its command value directly as the index, so reordering
     * entries changes what those states play.
     */
    private val animationNames = arrayOf(
        "fitness/wheel/wheel_idle", // 0
        "fitness/wheel/wheel_start", // 1
        "fitness/wheel/wheel_finish", // 2
        "fitness/lotos_face_finish", // 3
        "mini_scene/sweat", // 4
        "fitness/headstand", // 5
        "fitness/workout_1", // 6
        "fitness/workout_2", // 7
        "fitness/workout_3", // 8
        "fitness/workout_4", // 9
        "fitness/press_finish", // 10
        "fitness/workout_plank_finish", // 11
        "fitness/slopes", // 12
        "fitness/sit_up1", // 13
        "fitness/moon_walk", // 14
        "fitness/press_start", // 15
        "fitness/workout_plank_start", // 16
        "fitness/breath_after_workout", // 17
        "fitness/lotos_position_start", // 18
        "fitness/lotos_position_idle", // 19
        "fitness/lotos_position_finish", // 20
        "fitness/lotos_face_start", // 21
        "fitness/lotos_face_idle", // 22
        "fitness/lotos_face_idle_levetation", // 23
    )

    /**
     * Every state code here is 2000 or above, which is the test setState uses to tell them from
     * base-class states.
     */
    companion object {
        const val PRESS_START = 2000
        const val PRESS_STOP = 2001
        const val PRESS = 2002
        const val BREATH = 2003
        const val PLANK_START = 2004
        const val PLANK_IDLE = 2005
        const val PLANK_STOP = 2006
        const val WORKOUT1 = 2007
        const val WORKOUT2 = 2008
        const val WORKOUT3 = 2009
        const val WORKOUT4 = 2010
        const val SLOPES = 2011
        const val SIT_UP = 2013
        const val WHEEL = 2012
        const val MOONWALK_R = 2014
        const val MOONWALK_L = 2015
        const val LOTOS1_START = 2016
        const val LOTOS1_IDLE = 2017
        const val LOTOS1_STOP = 2018
        const val LOTOS2_START = 2019
        const val LOTOS2_IDLE = 2020
        const val LOTOS2_FLY = 2021
        const val LOTOS2_STOP = 2022
        const val HEADSTAND = 2023
        const val LOTOS_FLY = 2024
    }

    override fun positionAtStart() {
        var offset = Point2(0f)
        val hotspot: Int
        // For variant 2 the chances are 1/2 for hotspot 8, 1/4 for hotspot 9 and 1/4 for hotspot
        // 0; other variants get 9 or 0 at 1/2 each, and only hotspot 0 gets a nonzero offset.
        if (variant == 2 && random.nextInt(2) == 0) {
            hotspot = 8
        } else if (random.nextInt(2) == 0) {
            hotspot = 9
        } else {
            hotspot = 0
            // a point part of the way from hotspot 0 towards hotspot 2
            val randomize = 0.2f + 0.3f * random.nextFloat()
            // The offset is (hotspot 0 − hotspot 2) scaled by 0.2 to 0.5 and is later subtracted
            // from hotspot 0; with hotspot 0 at (100, 0), hotspot 2 at (0, 0) and randomize 0.3,
            // the offset is (30, 0) and the point is (70, 0).
            offset = getSoundHolder().getHotspot(0).getPosition().sub(getSoundHolder().getHotspot(2).getPosition())
                .mul(randomize)
        }
        queue(1001, 0)
        // Exactly one command is queued for each mood type.
        when (mood.getType()) {
            Mood.MoodType.NAKED -> queue(1003)
            Mood.MoodType.HEADBAND -> queue(1004)
            Mood.MoodType.WINTER_HAT -> queue(1005)
        }
        // With flag bit 1 the actor is placed at once; otherwise the same position is reached
        // through queued commands that carry the hotspot and the negated offset.
        if (hasFlagBit(1)) {
            val v = getSoundHolder().getHotspot(hotspot).getPosition()
                .sub(offset)
            actor.setWorldX(v.coords()[0])
            actor.setWorldZ(v.coords()[1])
        } else {
            queue(18)
            queue(501)
            if (mood.isCarrying() && !hasAnyHandEnabled()) queue(1009)
            // toInt truncates toward zero, so an offset X of 30.7 is queued as −30.
            queue(12, -offset.coords()[0].toInt())
            queue(13, -offset.coords()[1].toInt())
            queue(15, hotspot)
        }
        // A variant other than 0, 1 or 2 queues no exercises, only the setup and closing commands.
        when (variant) {
            0 -> {
                queueExerciseSetTwo()
            }
            1 -> {
                queueExerciseSetOne()
            }
            2 -> {
                queueLotosSequence()
            }
        }
        queue(14, 2)
        queue(18)
        queue(500, 0)
        queue(5, 0)
        // The base call comes after all queuing, so the base class sees the complete command list.
        super.positionAtStart()
    }

    private fun queueExerciseSetOne() {
        // A fresh Random built from the environment seed drives the counts and flags here, while
        // the order comes from shuffled() and set two draws from the scene's random.
        val rand = Random(AppEnvironment.randomSeed())
        (0..6).shuffled().forEachIndexed { index, i ->
            when (i) {
                0 -> {
                    queue(502, rand.nextInt(2))
                    queue(PRESS_START, 0)
                    // The upper bound is exclusive, so 3 to 6 PRESS steps are queued between start
                    // and stop.
                    val n = rand.nextInt(3, 7)
                    repeat(n) {
                        queue(PRESS, 0)
                    }
                    queue(PRESS_STOP, 0)
                }

                1 -> {
                    queue(502, rand.nextInt(2))
                    queue(PLANK_START, 0)
                    // Queues 2 to 5 plank idle steps.
                    val n = rand.nextInt(2, 6)
                    repeat(n) {
                        queue(PLANK_IDLE, 0)
                    }
                    queue(PLANK_STOP, 0)
                }

                2 -> {
                    queue(502, rand.nextInt(2))
                    queue(SLOPES, 0)
                }

                3 -> {
                    // n is 1 or 2, and WHEEL is queued twice with the same n, once after 502 with
                    // 1 and once after 502 with 0; setState uses the absolute command value as the
                    // number of idle loops.
                    val n = rand.nextInt(1, 3)
                    queue(502, 1)
                    queue(WHEEL, n)
                    queue(502, 0)
                    queue(WHEEL, n)
                }

                4 -> {
                    queue(502, rand.nextInt(2))
                    queue(SIT_UP, 0)
                }

                5 -> {
                    queue(502, 0)
                    queue(MOONWALK_R, 0)
                    queue(MOONWALK_L, 0)
                }

                6 -> {
                    queue(502, rand.nextInt(2))
                    queue(HEADSTAND, 0)
                }
            }
            // Every exercise after the first in the shuffled order is followed by a LOTOS_FLY with
            // command 4 when nextFloat exceeds 0.4, a 60% chance; command 4 selects
            // "mini_scene/sweat" in setState.
            if (index >= 1 && rand.nextFloat() > 0.4f) queue(LOTOS_FLY, 4)
        }
        queue(BREATH)
    }

    private fun queueExerciseSetTwo() {
        // === exercise 2
        (0..3).shuffled().forEachIndexed { index, i ->
            when (i) {
                0 -> {
                    queue(502, random.nextInt(2))
                    queue(WORKOUT1, 0)
                }

                1 -> {
                    queue(502, random.nextInt(2))
                    queue(WORKOUT2, 0)
                }

                2 -> {
                    queue(502, random.nextInt(2))
                    queue(WORKOUT3, 0)
                }

                3 -> {
                    queue(502, random.nextInt(2))
                    queue(WORKOUT4, 0)
                }
            }
            if (index >= 1 && random.nextFloat() > 0.4f) queue(LOTOS_FLY, 4)
        }
        queue(BREATH)
    }

    private fun queueLotosSequence() {
        val rand = Random(AppEnvironment.randomSeed())
        (0..1).shuffled().take(2).forEach {
            when (it) {
                0 -> {
                    queue(LOTOS1_START, 0)
                    // nextInt(4, 6) yields 4 or 5 idle steps.
                    val n = rand.nextInt(4, 6)
                    repeat(n) {
                        queue(LOTOS1_IDLE, 0)
                    }
                    queue(LOTOS1_STOP, 0)
                }

                1 -> {
                    queue(LOTOS2_START, 0)
                    val n = rand.nextInt(4, 6)
                    repeat(n) {
                        queue(LOTOS2_IDLE, 0)
                    }
                    // nextInt(10) < 8 gives the fly step an 80% chance; otherwise one more idle
                    // step takes its place, so the sequence length stays the same.
                    if (rand.nextInt(10) < 8) queue(LOTOS2_FLY, 0)
                    else queue(LOTOS2_IDLE, 0)
                    queue(LOTOS2_STOP, 0)
                }
            }
        }
    }

    /**
     * Codes not matched here, LOTOS_FLY included, get their names from the base class.
     */
    override fun getStateName(state: Int): String {
        return when (state) {
            PRESS_START -> "START_PRESS"
            PRESS_STOP -> "STOP_PRESS"
            PRESS -> "PRESS"
            BREATH -> "BREATH"
            PLANK_START -> "PLANK_START"
            PLANK_IDLE -> "PLANK_IDLE"
            PLANK_STOP -> "PLANK_STOP"
            WORKOUT1 -> "WORKOUT1"
            WORKOUT2 -> "WORKOUT2"
            WORKOUT3 -> "WORKOUT3"
            WORKOUT4 -> "WORKOUT4"
            SLOPES -> "SLOPES"
            WHEEL -> "WHEEL"
            SIT_UP -> "SIT_UP"
            LOTOS1_START -> "LOTOS1_START"
            LOTOS1_IDLE -> "LOTOS1_IDLE"
            LOTOS1_STOP -> "LOTOS1_STOP"
            LOTOS2_START -> "LOTOS2_START"
            LOTOS2_IDLE -> "LOTOS2_IDLE"
            LOTOS2_STOP -> "LOTOS2_STOP"
            LOTOS2_FLY -> "LOTOS2_FLY"
            HEADSTAND -> "HEADSTAND"
            MOONWALK_R -> "MOONWALK_R"
            MOONWALK_L -> "MOONWALK_L"
            else -> super.getStateName(state)
        }
    }

    override fun canAttachItem(baseAnim: String): Boolean {
        val lotosAnims = listOf(
            animationNames[3], // fitness/lotos_face_finish
            animationNames[18], // fitness/lotos_position_start
            animationNames[19], // fitness/lotos_position_idle
            animationNames[20], // fitness/lotos_position_finish
            animationNames[21], // fitness/lotos_face_start
            animationNames[22], // fitness/lotos_face_idle
            animationNames[23], // fitness/lotos_face_idle_levetation
        )
        // None of the seven lotus animations allows attachments, whatever the base class would
        // answer.
        if (baseAnim in lotosAnims) return false
        return super.canAttachItem(baseAnim)
    }

    /**
     * Assigned on entry to either moonwalk state and read in update2 only while one of those
     * states is current; reading it before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry

    /**
     * Captured only in MOONWALK_R; MOONWALK_L reuses it, so the left walk returns from base + 70
     * to the same base.
     */
    private var basePosition = Point2()

    init {
        setStartMode(1)
    }

    override fun setState(state: Int, unit: Int) {
        // Logs only when the debug flag and the per-scene log switch are both on.
        val log = DebugFlags.isDebug && isLogEnabled
        if (log) Logger.info("===${actor.getName()}.setState(${getStateName(state)}, $unit)")

        // Base states return before the mode and timer properties are set below.
        if (state < 2000) {
            super.setState(state, unit)
            return
        }

        // Zeroes the X and Z slots (indices 0 and 2) of the velocity array in place and leaves
        // index 1 as it was.
        fun resetVelocity() {
            val velocity = getVelocity()
            val v = Point2(0f)
            velocity.values()[0] = v.coords()[0]
            velocity.values()[2] = v.coords()[1]
        }

        // Plays once without the extra true flag and then stops horizontal movement, which is the
        // pattern every exercise start uses.
        fun initPosition(anim: String) {
            playAnimation(0, anim, false)
            resetVelocity()
        }

        fun loopPosition(anim: String) {
            playAnimation(0, anim, false, true)
        }

        fun setCasualPosition(anim: String) {
            playAnimation(0, anim, false, true)
        }
        // Mode and timer are recorded before any animation starts, so each branch below runs with
        // the new state already stored.
        setModeProperty(state)
        setTimerProperty(unit)
        when (state) {
            PRESS_START -> {
                initPosition(animationNames[15])
            }

            PRESS_STOP -> {
                setCasualPosition(animationNames[10])
            }

            PRESS -> {
                setCasualPosition("fitness/press_anmation")
            }

            BREATH -> {
                setCasualPosition(animationNames[17])
                resetVelocity()
            }

            PLANK_START -> {
                initPosition(animationNames[16])
            }

            PLANK_IDLE -> {
                setCasualPosition("fitness/workout_plank_idle")
            }

            PLANK_STOP -> {
                setCasualPosition(animationNames[11])
            }

            WORKOUT1 -> {
                initPosition(animationNames[6])
            }

            WORKOUT2 -> {
                initPosition(animationNames[7])
            }

            WORKOUT3 -> {
                initPosition(animationNames[8])
            }

            WORKOUT4 -> {
                initPosition(animationNames[9])
            }

            SLOPES -> {
                initPosition(animationNames[12])
            }

            // Plays the start, then one idle per unit of the command's absolute value, then the
            // finish; a command of 2 gives start, idle, idle, finish.
            WHEEL -> {
                resetVelocity()
                playAnimation(0, animationNames[1], false)
                val n = Math.abs(getCurrentCmd())
                repeat(n) { loopPosition(animationNames[0]) }
                setCasualPosition(animationNames[2])
            }

            SIT_UP -> {
                initPosition(animationNames[13])
            }

            MOONWALK_R -> {
                basePosition = getPosWS()
                // update2 needs this track for the slide, so a null from playAnimation is turned
                // into an exception here.
                trackMoonwalk = playAnimation(0, animationNames[14], false)
                    ?: throw IllegalStateException("Required value was null.")
                // When the rotation track completes, direction 2 is set and the scene moves to
                // state 3, leaving the moonwalk.
                playAnimation(0, "rotation/0", false, true)?.runOnComplete {
                    setDirection(2)
                    updateDirection()
                    setState(3)
                }
                resetVelocity()
            }

            MOONWALK_L -> {
                trackMoonwalk = playAnimation(0, animationNames[14], false, true)
                    ?: throw IllegalStateException("Required value was null.")
                // Mirrors MOONWALK_R but sets direction 1 and does not reset basePosition or
                // velocity.
                playAnimation(0, "rotation/0", false, true)?.runOnComplete {
                    setDirection(1)
                    updateDirection()
                    setState(3)
                }
            }

            LOTOS1_START -> {
                initPosition(animationNames[18])
            }

            LOTOS1_IDLE -> {
                setCasualPosition(animationNames[19])
            }

            LOTOS1_STOP -> {
                setCasualPosition(animationNames[20])
            }

            LOTOS2_START -> {
                initPosition(animationNames[21])
            }

            LOTOS2_IDLE -> {
                setCasualPosition(animationNames[22])
            }

            LOTOS2_FLY -> {
                setCasualPosition(animationNames[23])
            }

            LOTOS2_STOP -> {
                setCasualPosition(animationNames[3])
            }

            HEADSTAND -> {
                playAnimation(0, animationNames[5], false)
            }

            LOTOS_FLY -> {
                // The command value is the table index; the queued value 4 plays
                // "mini_scene/sweat".
                playAnimation(0, animationNames[getCurrentCmd()], false)
            }
        }
    }

    override fun mapRotationAnim(walkAnim: String, isChild: Boolean): String? {
        // Every animation in the table maps to the neutral rotation animation.
        if (walkAnim in animationNames) return "rotation/0"
        return super.mapRotationAnim(walkAnim, isChild)
    }

    override fun update2(dtMs: Long) {
        super.update2(dtMs)
        // Updated before the state switch, so getAnimDuration reads this frame's scale.
        timeScale4 = 1f / getTimeScale()
        val dt = dtMs.toFloat() / 1000f
        when (getCurrentState()) {
            PRESS_START,
            PRESS_STOP,
            PRESS,
            BREATH,
            PLANK_START,
            PLANK_IDLE,
            PLANK_STOP,
            WORKOUT1,
            WORKOUT2,
            WORKOUT3,
            WORKOUT4,
            SLOPES,
            WHEEL,
            SIT_UP,
            LOTOS_FLY,
            HEADSTAND,
            LOTOS1_START,
            LOTOS1_IDLE,
            LOTOS1_STOP,
            LOTOS2_START,
            LOTOS2_IDLE,
            LOTOS2_FLY,
            LOTOS2_STOP,
            -> {
                simpleStateUpdate(0, dt)
            }

            MOONWALK_R -> {
                // Progress is trackTime / (trackTime + remaining), clamped to 0..1; at 1 s played
                // with 3 s left it is 0.25, so X becomes base + 17.5.
                val p = basePosition
                val target = p.add(Point2(70f, 0f))
                val trackTime = trackMoonwalk.getTrackTime()
                val clamped =
                    MathHelper.clamp(trackTime / (trackMoonwalk.getTrackRemainingTime() + trackTime), 0f, 1f)
                actor.setWorldX(p.coords()[0] + clamped * (target.coords()[0] - p.coords()[0]))
            }

            MOONWALK_L -> {
                val p = basePosition
                val target = p.add(Point2(70f, 0f))
                val trackTime = trackMoonwalk.getTrackTime()
                val clamped =
                    MathHelper.clamp(trackTime / (trackMoonwalk.getTrackRemainingTime() + trackTime), 0f, 1f)
                // Runs the same progress in reverse, from base + 70 back to base; at 0.25, X is
                // base + 52.5.
                actor.setWorldX(target.coords()[0] + clamped * (p.coords()[0] - target.coords()[0]))
            }
        }
    }

    override fun skipUpdate() {
        // no-op
    }

    override fun getMoonwalkSpeedScale(): Float {
        // Returns 0 when track 0 has no entry or its animation has no name.
        val current = getSpine().getState().getCurrent(0) ?: return 0f
        val name = current.getAnimationName() ?: return 0f
        // Progress is the share of the track duration already played.
        val progress = current.getTrackTime() / current.getTrackDuration()
        return when (name) {
            animationNames[0] -> getSpeed() * 2f
            animationNames[1] -> getSpeed() * 0.5f
            // The wheel finish moves at double speed for its first 60% and then stops; the wheel
            // idle is doubled and the wheel start halved.
            animationNames[2] -> if (progress < 0.6f) getSpeed() * 2f else 0f
            else -> super.getMoonwalkSpeedScale()
        }
    }

    override fun getAnimDuration(baseState: Int, name: String): Float {
        // Both groups return the same reciprocal time scale; any other name uses the base
        // duration.
        return when (name) {
            animationNames[14], // moon walk
            animationNames[16], // plank start
            animationNames[11], // plank finish
            animationNames[10], // press finish
            animationNames[5],
            -> timeScale4
            "fitness/wheel",
            animationNames[6],
            animationNames[7],
            animationNames[8],
            animationNames[9],
            animationNames[12],
            animationNames[15],
            "fitness/press_anmation",
            animationNames[13],
            -> timeScale4
            else -> super.getAnimDuration(baseState, name)
        }
    }
}
