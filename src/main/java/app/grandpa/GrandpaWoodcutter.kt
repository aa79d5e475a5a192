/*
 * Stages a woodcutting grandpa: setupScene places him at a route node and queues a mood-driven run
 * of chop, fail and idle commands ended by a collect command, then other commands, and subscribes
 * to rain. startState sends command ids from 2000 up to woodcutter animations on track 0 and
 * passes lower ids to the base scene. update2 refreshes moodScale each frame and advances the
 * current woodcutter state, spawning firewood when the collect state finishes. A hidden firewood
 * actor is loaded in initActor and attached to the landscape root once loading completes; a rain
 * event removes queued chop, fail and idle commands.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import core.AppEnvironment
import core.DebugFlags
import core.Logger
import events.EventBus
import geom.Point2
import mood.Mood
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random

class GrandpaWoodcutter(controller: SceneController, actor: LandscapeSpineActor, private val mood: Mood, index: Int = 0) : BaseActorScene("grandpa_woodcutter", controller, actor, index), EventBus.EventListener {
    /**
     * Rewritten every frame in update2 from mood intensity; stays 1 until the first update.
     */
    private var moodScale = 1f
    private val animNames = arrayOf("woodcutter/choop_wood_start", "woodcutter/choop_wood_finish", "woodcutter/choop_sweat")

    init {
        setLayer(1)
    }

    /**
     * Attaches the loaded item only while the landscape view is not disposed.
     */
    private fun addItemToScene(item: LandscapeSpineActor, standByActor: LandscapeSpineActor) {
        if (!landscapeView.disposed) {
            landscapeView.root.addChild(item)
        }
    }

    override fun getAnimDuration(trackIndex: Int, name: String): Float {
        if (name ==  "woodcutter/choop_wood_collect" || name == "woodcutter/choop_wood_fail" || name == "woodcutter/choop_wood") return moodScale
        return super.getAnimDuration(trackIndex, name)
    }

    /**
     * True for queued chopping and idle commands.
     */
    private fun isChopEvent(it: Pair<Int, Int>): Boolean {
        // IDLE2 and COLLECT are not in this set, so after rain the closing idle and collect
        // commands stay queued.
        val set = setOf(2004, 2005, 2003, 2006)
        return when {
            set.contains(it.first) -> true
            else -> false
        }
    }

    /**
     * Plays the chop sound only for a "snd" event reported on track 5.
     */
    private fun playChopSound(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
        if (trackIndex == 5 && eventName == "snd") {
            setSoundPosition(playSound("chop.ogg"))
        }
    }
    private fun playChopFailSound(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
        if (trackIndex == 5 && eventName == "snd") {
            setSoundPosition(playSound("chop_fail.ogg"))
        }
    }
    private fun playChopFailSoundRepeat(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
        if (trackIndex == 5 && eventName == "snd") {
            setSoundPosition(playSound("chop_fail.ogg"))
        }
    }

    private fun spawnFirewood() {
        spawnItem(0, 2, "firewood", null, 0f, 1f, Point2(0f), Point2(-10f, -91f), pivotAx = 0.5f)
    }

    fun onRainEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            removeTransitionsWhere({ isChopEvent(it) })
        }
    }

    /**
     * Every id at or above 2000 is stored as the command state and parameter before its animation
     * starts; ids without a case here store state but play nothing.
     */
    override fun startState(state: Int, param: Int) {
        if (DebugFlags.isDebug && isTraceEnabled()) Logger.info("===" + this.actor.name + ".setState(" + getStateName(state) + ", " + param + ")")
        if (state < 2000) {
            super.startState(state, param)
            return
        }
        setCmdState(state)
        setStateParam(param)
        when (state) {
            2002 -> playAnimation(0, "woodcutter/choop_wood_collect", false)
            2003 -> playAnimation(0, "woodcutter/choop_wood", false)?.setListener(this@GrandpaWoodcutter::playChopSound)
            2004 -> playAnimation(0, "woodcutter/choop_wood_fail", false)?.setListener(this@GrandpaWoodcutter::playChopFailSound)
            2005 -> playAnimation(0, "woodcutter/choop_wood_fail_2", false)?.setListener(this@GrandpaWoodcutter::playChopFailSoundRepeat)
            2006 -> playAnimation(0, "woodcutter/choop_wood_idle", false)
            // getCurrentCmd() must be 0, 1 or 2 here, or the array access throws.
            2007 -> playAnimation(0, this.animNames[this.getCurrentCmd()], false)
        }
    }

    override fun mapRotationAnim(walkAnim: String, inMotion: Boolean): String? {
        // Both of these animations use the fixed rotation "rotation/0" instead of the base
        // mapping.
        if (walkAnim ==  "woodcutter/choop_wood_finish" || walkAnim == "woodcutter/choop_wood_collect") return "rotation/0"
        return super.mapRotationAnim(walkAnim, inMotion)
    }

    /**
     * The firewood actor starts hidden and is attached to the scene only once its asynchronous
     * load completes.
     */
    override fun initActor() {
        super.initActor()
        val firewoodActor = LandscapeSpineActor(landscapeView)
        firewoodActor.isVisible = false
        firewoodActor.name = "firewood"
        firewoodActor.setZipName("grandpa")
        firewoodActor.setAtlasName("grandpa")
        firewoodActor.setAtlasNames(arrayOf("firewood.skel"))
        firewoodActor.setAnimationName("animation")
        firewoodActor.scale = 1f
        firewoodActor.load { addItemToScene(firewoodActor, it ) }
    }

    override fun onLoad() {}

    /**
     * IDLE2 has no name here and falls through to the base name.
     */
    override fun getStateName(state: Int) = when (state) {
        WoodcutterState.IDLE -> "IDLE"
        WoodcutterState.FAIL1 -> "FAIL1"
        WoodcutterState.FAIL2 -> "FAIL2"
        WoodcutterState.CHOP -> "CHOP"
        WoodcutterState.COLLECT -> "COLLECT"
        else -> super.getStateName(state)
    }

    override fun reset() {
        super.reset()
        this.eventBus.removeListener(this)
        // Removes the spawned firewood together with the rain subscription.
        clearItem("firewood")
    }

    override fun setupScene() {
        val node = routeModel.getNode(2)
        val point = node.point
        actor.worldX = point.coords[0]
        // The actor starts 2 units deeper than route node 2 and fully transparent.
        actor.worldZ = point.coords[1] + 2f
        spine.alpha = 0f

        postEvent(1001, 0)
        postEvent(1002, 0)
        // With flag bit 1 the actor starts at node 35 instead; otherwise two tracks are cleared
        // and slot 2 is set to node 35.
        if (hasFlagBit(1)) {
            val node = routeModel.getNode(35)
            val point = node.point
            actor.worldX = point.coords[0]
            actor.worldZ = point.coords[1]
        } else {
            clearTrack(18)
            clearTrack(501)
            if (mood.isCalm && !hasAnyHandEnabled()) {
                postEvent(1009, 0)
            }
            setSlot(2, 35)
        }
        postEvent(WoodcutterState.IDLE2, 0)

        // Seeded from AppEnvironment.randomSeed, so the same seed always produces the same command
        // sequence.
        val random = Random(AppEnvironment.randomSeed)
        // Capped at 8: intensity 0.3 gives int(5.4) = 5 rounds, and any intensity from 0.45 upward
        // gives 8.
        var numberIterations = Math.min((18 * mood.intensity).toInt(), 8)
        for (i in 0 until numberIterations) {
            // Values 0 and 1 each queue a fail, so chops take 3 of the 5 outcomes.
            when (random.nextInt(0, 5)) {
                0 -> postEvent(WoodcutterState.FAIL1, 0)
                1 -> postEvent(WoodcutterState.FAIL2, 0)
                else -> {
                    postEvent(WoodcutterState.CHOP, 0)
                    // After a chop, mood kind 1 always queues an idle, and kind 2 does so with
                    // probability 0.33.
                    if (mood.kind == 1 || (mood.kind == 2 && random.nextFloat() < 0.33f)) {
                        postEvent(WoodcutterState.IDLE, 0)
                    }
                }
            }
            // Pause chance falls as intensity rises: intensity 0.75 gives 0.5 × 0.5 = 0.25, and
            // intensity 1 gives 0.
            val probStop = 0.5f * Math.sqrt((1f - mood.intensity).toDouble()).toFloat()
            if (random.nextFloat() < probStop) {
                postEvent(WoodcutterState.IDLE2, 2)
            }
        }

        // The closing idle and collect follow all random rounds, so the firewood spawns after the
        // chopping ends.
        postEvent(WoodcutterState.IDLE2, 1)
        postEvent(WoodcutterState.COLLECT, 0)

        postEvent(502, 1)
        setSlot(35, 2)
        postEvent(1, 2)
        this.clearTrack(18)
        postEvent(500, 0)
        postEvent(5, 0)
        super.setupScene()
        eventBus.addListener("rain", this)
    }

    override fun onEvent(event: Any) {
        onRainEvent(event as EventBus.Event)
    }

    /**
     * deltaTime is scaled by 0.001 before use, so 16 becomes 0.016; moodScale runs from 0.8 at
     * intensity 0 to 1.2 at intensity 1.
     */
    override fun update2(deltaTime: Long) {
        super.update2(deltaTime)
        val dt = deltaTime * 0.001f
        moodScale = 0.8f + 0.40000004f * mood.intensity

        when (getCurrentState()) {
            // When the collect state finishes, spawnFirewood runs as its completion step.
            WoodcutterState.COLLECT -> stopAndSetState(0, dt) { spawnFirewood() }
            WoodcutterState.CHOP, WoodcutterState.FAIL1, WoodcutterState.FAIL2, WoodcutterState.IDLE, WoodcutterState.IDLE2 -> this.simpleStateUpdate(0, dt)
        }
    }

    /**
     * All ids are at or above 2000, so startState handles them here rather than in the base scene.
     */
    companion object WoodcutterState {
        const val CHOP = 2003
        const val COLLECT = 2002
        const val FAIL1 = 2004
        const val FAIL2 = 2005
        const val IDLE = 2006
        const val IDLE2 = 2007
    }
}
