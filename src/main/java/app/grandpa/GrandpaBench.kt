/*
 * Drives a grandpa character that walks to a bench, sits, and runs one of four routines picked by
 * variant: idling with occasional sleep, guitar, balalaika or reading. Work is queued with addCmd,
 * and command ids of 2000 and above are this class's own states, handled in startState, where
 * STATE_ACTION plays the animations entry indexed by getCurrentCmd(). updateIdleBehaviour refills
 * the queue with routine or leaving sequences, and update2 eases the seat height and fires
 * book_fall. handleEvent answers rain, tractor, grandma and interaction events through listeners
 * that positionAtStart registers and reset removes.
 */
package app.grandpa

import core.DebugFlags

import core.Logger

import sound.LoopSound

import scene.landscape.WalkerActor

import scene.landscape.CharacterActor

import rs.lib.mp.gl.actor.Actor2d as Actor

import app.actor.LandscapeSpineActor

import app.grandma.GrandmaActor

import mood.Mood

import events.EventBus

import kotlin.math.exp

class GrandpaBench(
    controller: SceneController,
    actor: LandscapeSpineActor,
    private val variant: Int,
    private val mood: Mood,
    sex: Int = 0
) : BaseActorScene("grandpa_bench", controller, actor, sex), EventBus.EventListener {

    /**
     * Order matters: each index is the number queued after 2002 and compared with getCurrentCmd(),
     * so inserting or moving an entry shifts every routine, the rain filter and canAttachItem.
     */
    private val animations = arrayOf(
        /*  0 */ "bench/bench_sit",
        /*  1 */ "bench/bench_idle_1",
        /*  2 */ "bench/bench_idle_2",
        /*  3 */ "bench/bench_idle_3",
        /*  4 */ "bench/bench_idle_apple",
        /*  5 */ "bench/bench_idle_feed_chicken",
        /*  6 */ "bench/bench_sleep_start",
        /*  7 */ "bench/bench_sleep_finish",
        /*  8 */ "bench/bench_sleep",
        /*  9 */ "balalayika/balalayka",
        /* 10 */ "balalayika/balalayka_start",
        /* 11 */ "balalayika/balalayka_finish",
        /* 12 */ "guitar/guitar_start",
        /* 13 */ "guitar/guitar_finish",
        /* 14 */ "guitar/guitar",
        /* 15 */ "guitar/guitar2",
        /* 16 */ "reading/book_start",
        /* 17 */ "reading/book_finish",
        /* 18 */ "reading/book_idle",
        /* 19 */ "reading/reaction_fear",
        /* 20 */ "reading/reaction_surprise",
        /* 21 */ "reading/reaction_thought",
        /* 22 */ "reading/leaf_through",
        /* 23 */ "bench/bench_sleep_reaction",
        /* 24 */ "bench/bench_sleep_reaction2",
        /* 25 */ "bench/bench_sleep_reaction3",
        /* 26 */ "bench/bench_sleep_reaction4"
    )

    // ── Instance State ─────────────────────────────────────────────────────────
    private var isRaining = false
    /**
     * Holds at most one looping track; a new loop starts only while this is null.
     */
    private var music: LoopSound? = null
    /**
     * Starts true so no book_fall event can fire before STATE_BOOK_FEAR resets it to false.
     */
    private var bookDropped = true   // true once the book fall has been reported

    init {
        // Priority 1, no interruption, slower walking, and the player actor is ignored while this
        // scene runs.
        setPriority(1)
        setCanBeInterrupted(false)
        setWalkSpeed(0.65f)
        getIgnoredActors().add(getLandscapeModel().getPlayerActor())
    }

    // Selects queued bench actions that may be dropped when it starts raining.
    private val animationTransition: ((Pair<Int, Int>) -> Boolean) =
        { anim -> anim.first == 2002 && anim.second in setOf(0, 1, 2, 3, 4, 5, 8, 9, 14, 15, 18, 19, 20, 21, 22) || anim.first == STATE_BOOK_FEAR }

    // Human-readable labels for debug logging.
    override fun getStateName(state: Int): String = when (state) {
        STATE_SIT -> "SIT"
        STATE_GETUP -> "GETUP"
        STATE_ACTION -> "ACTION"
        STATE_BOOK_FEAR -> "BOOK_FEAR"
        else -> super.getStateName(state)
    }

    // ── Reactive Dispatch ──────────────────────────────────────────────────────

    override fun onActorSpawned(data: WalkerActor.ApproachData) {
        val actor = checkNotNull(data.cachedActor)
        if (actor.name == "grandma") {
            runGrandmaRoutine(actor)
        }
    }

    /**
     * Acts only while the current animation is sleep start or sleep. It turns the head to the
     * given actor for 8000, calls removeCmd(), then queues the wake-up finish, three bench_idle_1
     * entries and command 3.
     */
    private fun runGrandmaRoutine(actor: Actor) {
        // Only interrupt the character if they are currently sleeping or starting to sleep.
        if (flipMode()[0] in listOf(animations[6], animations[8])) {
            setHeadVariation(CharacterActor.HeadVariationType.TARGET, actor, 8000)
            removeCmd()
            addCmd(2002, 7)
            addCmd(2002, 1)
            addCmd(2002, 1)
            addCmd(2002, 1)

            addCmd(3)
        }
    }

    override fun startState(stateId: Int, flipMode: Int) {
        // Debug output prints only when both DebugFlags.isDebug and isLogEnabled are set.
        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===${actor.name}.setState(${getStateName(stateId)}, $flipMode)")
        // Ids below 2000 belong to the base scene and skip the property setup below.
        if (stateId < 2000) {
            super.startState(stateId, flipMode)
            return
        }
        setModeProperty(stateId)
        setTimerProperty(flipMode)
        when (stateId) {
            STATE_SIT -> {
                // stateId - 2000 is 0 here, so this is bench_sit.
                playAnimation(0, animations[stateId - 2000], false)
            }

            STATE_GETUP -> {
                // Getting up replays bench_sit with extra playback flags instead of a separate
                // animation.
                playAnimation(0, animations[0], false, false, true)
            }

            STATE_ACTION -> {
                val currentCmd = getCurrentCmd()
                // Commands 10 and 12 are the balalaika and guitar start animations, so a sticky
                // music_play event goes out when playing begins.
                if (currentCmd == 10 || currentCmd == 12)
                    getLandscapeView().dispatchEvent(EventBus.Event("music_play", this, sticky = true))
                // Loop sounds start only while music is null: commands 14 and 15 pick the guitar
                // loop and 9 picks the balalaika loop. Commands 11 and 13 are the finish
                // animations and stop the sound.
                if (music == null && (currentCmd == 14 || currentCmd == 15)) {
                    this.music = playSound("village_guitar_loop.ogg", true)
                } else if (music == null && currentCmd == 9) {
                    this.music = playSound("balalaika.ogg", true)
                } else if (currentCmd == 13 || currentCmd == 11) {
                    getLandscapeView().removeListener("music_play")
                    music?.stop()
                }
                playAnimation(0, animations[getCurrentCmd()], false)
            }

            STATE_BOOK_FEAR -> {
                // Arms the one-shot book_fall check in update2.
                bookDropped = false
                playAnimation(0, animations[19], false)
            }
        }
    }

    // Queues the next bench actions for the current variant, or the leaving sequence
    // once it rains or the time on the bench is up.
    override fun updateIdleBehaviour() {
        // Variant 2, the balalaika, gets 30 and the other variants get 180 before leaving.
        val maxTime = if (variant == 2) 30f else 180f

        if (isRaining || getElapsedTime() > maxTime) {
            // ── Rain or time is up: finish and leave the bench ───────────────
            when (variant) {
                // Each variant first plays its own closing animation: sleep finish, guitar finish,
                // balalaika finish or book finish. Then STATE_GETUP and the remaining leave
                // commands follow.
                0 -> addCmd(2002, 7)
                1 -> addCmd(2002, 13)
                2 -> addCmd(2002, 11)
                3 -> addCmd(2002, 17)
            }
            addCmd(2001, 0)
            addCmd(14, 2)
            addCmd(18)
            addCmd(500, 0)
            addCmd(5, 0)
        } else {
            when (variant) {
                0 -> {
                    // Random idle, occasionally sleep.
                    if (random.nextInt(5) == 0) {
                        addCmd(2002, 6)   // Sleep Start
                        // The loop bound is inclusive, so repeatSleep of 8..11 queues 9 to 12
                        // sleep idles.
                        val repeatSleep = random.nextInt(8, 12)
                        for (i in 0..repeatSleep) {
                            addCmd(2002, 8)   // Sleep Idle
                        }
                        addCmd(2002, 7)   // Wake Up (finish)
                    } else {
                        // The upper bound is exclusive, so only indices 1..4 (three idles and the
                        // apple) occur. feed_chicken (5) is never picked here.
                        addCmd(2002, random.nextInt(1, 5))
                    }
                }

                1 -> {
                    // Guitar variant: repeated guitar loops.
                    val soundType = random.nextInt(2, 4) // 2: guitar, 3: guitar2
                    // repeats is 2..4 and the loop is inclusive, giving 3 to 5 entries of command
                    // 14 or 15.
                    val repeats = random.nextInt(2, 5)

                    for (i in 0..repeats) {
                        addCmd(2002, 12 + soundType)
                    }
                }

                2 -> {
                    // Balalaika variant: repeated balalaika loops.
                    val repeats = random.nextInt(2, 5)

                    // Same count as the guitar: 3 to 5 balalaika entries.
                    for (i in 0..repeats) {
                        addCmd(2002, 9)
                    }
                }

                3 -> {
                    // Reading variant: reading cycles with an optional reaction.
                    // Reactions: 0→bookFear, 1-2→cmd20, 3-4→cmd21, otherwise none.
                    val repeats = random.nextInt(7, 10)

                    // repeats of 7..9 gives 8 to 10 cycles of book idle followed by leaf_through.
                    for (i in 0..repeats) {
                        addCmd(2002, 18)
                        addCmd(2002, 22)

                        // Odds per cycle: fear 1/16, surprise 2/16, thought 2/16, and nothing in
                        // the other 11/16.
                        when (random.nextInt(16)) {
                            0 -> addCmd(2003)
                            1, 2 -> addCmd(2002, 20)
                            3, 4 -> addCmd(2002, 21)
                        }
                    }
                }
            }
        }
    }

    override fun canAttachItem(baseAnim: String): Boolean {
        // Sleep, book idle, reading reactions and sleep reactions refuse an attached item.
        // leaf_through (22) and book start/finish fall through to the base check.
        if (baseAnim in listOf(animations[6], animations[7], animations[8], animations[18], animations[19], animations[20], animations[21], animations[23], animations[24], animations[25], animations[26])) return false
        return super.canAttachItem(baseAnim)
    }

    override fun reset() {
        // The music is stopped before the base reset. Afterwards the music_play listener and every
        // listener registered for this scene are removed.
        music?.stop()
        super.reset()
        getLandscapeView().removeListener("music_play")
        getLandscapeView().removeListeners(this)
    }

    override fun positionAtStart() {
        addCmd(1001, 0)
        addCmd(1002, 0)

        val depthVal = getLandscapeModel().getLayout().depthOf(actor)
        // With flag bit 1 the actor is placed directly at spot 34, shifted on x by its layout
        // depth. Otherwise the queued commands bring it to the same spot 34.
        if (hasFlagBit(1)) {
            val coords = getSoundHolder().getSpot(34).coords()
            actor.worldX = coords.values[0] + depthVal
            actor.worldZ = coords.values[1]
        } else {
            addCmd(18)
            addCmd(501)
            // Command 1009 is queued only when a mood is defined and no hand is enabled.
            if (mood.isDefined() && !hasAnyHandEnabled()) addCmd(1009, 0)
            addCmd(12, depthVal)

            addCmd(11, 34)
        }
        // Sitting is queued in both branches. Variants 1 to 3 then add their start animation, and
        // variant 0 has none.
        addCmd(2000, 0)

        when (variant) {
            1 -> addCmd(2002, 12)
            2 -> addCmd(2002, 10)
            3 -> addCmd(2002, 16)
        }

        super.positionAtStart()

        getLandscapeView().addListener("rain", this)
        getLandscapeView().addListener("appear", this)
        getLandscapeView().addListener("disappear", this)
        getLandscapeView().addListener("dog_bark", this)
        getLandscapeView().addListener("beware_road", this)
        getLandscapeView().addListener("interaction_request", this)
        // Grandma approaching within 100 leads to onActorSpawned and the wake-up routine.
        addApproacher(WalkerActor.ApproachData("grandma", distance = 100f))
    }

    override fun update2(ms: Long) {
        super.update2(ms)
        val dt = ms / 1000f
        val currentState = getCurrentState()

        if (currentState in STATE_SIT..STATE_ACTION) {
            simpleStateUpdate(0, dt)
            separateNeighbors(dt)

            // Depth follows the ground coordinate under the current position, plus 1.
            actor.worldZ = getSoundHolder().getCoords(getPosWS()).values[1] + 1f

            // Ease the height towards the target of the current state.
            when (getCurrentState()) {
                // This is exponential easing toward the target height. With dt = 0.1 the factor is
                // exp(-0.2) ≈ 0.819, so a sit from 0 gives (0 + 10) · 0.819 - 10 ≈ -1.81, and
                // later frames approach -10.
                STATE_SIT -> actor.worldY = (actor.worldY - -10f) * exp(-dt * 2f) + -10f
                STATE_GETUP -> actor.worldY = (actor.worldY - 0f) * exp(-dt * 2f) + 0f
                else -> actor.worldY = -10f
            }
        } else if (currentState == STATE_BOOK_FEAR) {
            val te = getTrackEntries()[0]
            if (!bookDropped && te != null) {
                // The frame count is divided by 30, so the event fires once the track passes 121 /
                // 30 ≈ 4.03 s. bookDropped keeps it to a single event per fear state.
                if (te.trackTime >= BOOK_GROUND_FRAME / 30f) {
                    bookDropped = true
                    getLandscapeView().dispatchEvent(EventBus.Event("book_fall", this))
                }
            }

            simpleStateUpdate(0, dt)
            separateNeighbors(dt)
            actor.worldZ = getSoundHolder().getCoords(getPosWS()).values[1] + 1f
        }
        music?.let { setSoundPosition(it) }
    }

    override fun getAnimDuration(dir: Int, name: String): Float {
        // Any animation in this scene's own table reports 1 / getTimeScale(), for example 0.5 at
        // time scale 2, instead of the base duration.
        return if (animations.contains(name)) 1f / getTimeScale() else super.getAnimDuration(dir, name)
    }

    override fun getBlendDuration(cur: String, next: String): Float = when {
        // Repeating bench_sit blends in 0.1, and switching to the apple idle cuts with no blend.
        cur == next && cur == animations[0] -> 0.1f
        next == animations[4] -> 0f
        else -> super.getBlendDuration(cur, next)
    }

    override fun mapRotationAnim(walkAnim: String, forward: Boolean): String? {
        // Leaving the sit pose forward maps to rotation/0. The reverse direction gets no rotation
        // animation.
        if (walkAnim == animations[0]) return if (forward) "rotation/0" else null
        return super.mapRotationAnim(walkAnim, forward)
    }

    /**
     * Non-Event payloads fail the cast with a ClassCastException.
     */
    override fun onEvent(event: Any) = handleEvent(event as EventBus.Event)

    fun getVariant() = variant

    fun handleEvent(event: EventBus.Event) {
        when (event.name) {
            "dog_bark", "beware_road" -> runGrandmaRoutine(event.script?.actor ?: throw IllegalStateException("Required value was null."))

            "rain" -> {
                isRaining = true
                // Queued actions matching animationTransition, such as idles, loops, reactions and
                // book fear, are dropped. Closing animations stay, and isRaining makes the next
                // updateIdleBehaviour queue the leave sequence.
                removeCmd(animationTransition)
                addCmd(9, 0)
            }

            "appear" -> {
                val other = event.script?.actor ?: throw IllegalStateException("Required value was null.")
                if (other.name == "tractor") {
                    setHeadVariation(CharacterActor.HeadVariationType.TARGET, other)
                }
            }

            "disappear" -> {
                val other = event.script?.actor ?: throw IllegalStateException("Required value was null.")
                // The random head only comes back if the leaving tractor is the current head
                // target.
                if (other.name == "tractor" && getTargetActor() == other) {
                    setHeadVariation(CharacterActor.HeadVariationType.RANDOM)
                }
            }

            "interaction_request" -> {
                val requester = event.script?.actor ?: throw IllegalStateException("Required value was null.")
                val script = requester.script ?: throw IllegalStateException("Required value was null.")
                // The reply is 1 only when the player's script is a GrandmaActor with its cow
                // action active and this grandpa is in STATE_ACTION with command 6 or 8, the sleep
                // start or sleep. Every other request gets 0.
                if (requester == getLandscapeModel().getPlayerActor() && script is GrandmaActor &&
                    script.isCowActionActive() &&
                    getCurrentState() == STATE_ACTION && (getCurrentCmd() == 6 || getCurrentCmd() == 8)) {
                    getLandscapeView().dispatchEvent(EventBus.Event("interaction_response", this, 1))
                } else {
                    getLandscapeView().dispatchEvent(EventBus.Event("interaction_response", this, 0))
                }
            }
        }
    }

    companion object {
        const val STATE_SIT = 2000
        const val STATE_GETUP = 2001
        const val STATE_ACTION = 2002
        const val STATE_BOOK_FEAR = 2003

        /**
         * This is a frame number at 30 frames per second, converted to seconds in update2.
         */
        const val BOOK_GROUND_FRAME = 121
    }
}
