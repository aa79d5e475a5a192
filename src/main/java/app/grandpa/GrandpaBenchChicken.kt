/*
 * Runs a bench scene: the actor sits, performs weighted random idle or chicken-feeding actions,
 * and gets up when rain arrives or after enough time has passed. States below 2000 go to
 * HomeScene. initialize queues the approach, the sit and a first feeding, and chooseNextState
 * keeps queuing actions until it queues the get-up sequence. update2 eases the actor's height
 * while sitting or rising, and halfway through a feeding it calls getChickens().goTo(34). A "rain"
 * subscription is made in initialize and dropped in reset, and it sets the flag that ends the
 * scene.
 */
package app.grandpa

import core.DebugFlags
import core.Logger
import util.WeightedPicker as WeightedChooser
import app.actor.LandscapeSpineActor
import rs.lib.mp.spine.SpineTrackEntry
import events.EventBus
import mood.Mood
import kotlin.math.exp

/**
 * Grandpa sitting on a bench and feeding chickens.
 */
class GrandpaBenchChicken (controller: SceneController, actor: LandscapeSpineActor, private val mood: Mood, constructorMarker: Int = 0):
    HomeScene("grandpa_bench_chicken_feed", controller, actor, constructorMarker), EventBus.Listener {

    companion object {

    }

    /**
     * Playback duration that getAnimDuration returns for every bench animation, inversely scaled
     * by timeScale; with timeScale 2 it is 0.5.
     */
    private val animDuration = 1f / timeScale
    private val ANIMATIONS = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")

    /**
     * Picks the ANIMATIONS index for each action; relative weights 1:1:2 give each idle a quarter
     * of the picks and feeding (index 3) half.
     */
    private val actionPicker = WeightedChooser(arrayOf(
        Pair(1f, 1),
        Pair(1f, 2),
        Pair(2f, 3)))

    private var rainStarted = false
    /**
     * Set each time an action starts and cleared once the chickens are called, so the call happens
     * at most once per action.
     */
    private var actionPlaying = true

    init {
        setFlagBit(1)
        setInterruptible(false)
        // Registers the bench as occupied by this scene.
        getOccupiedObjects().add(landscapeModel.getBench())
    }

    override fun startState(newState: Int, timer: Int) {
        if (DebugFlags.isDebug && isLogEnabled) {
            Logger.info("===" + actor.name + ".setState(" + getStateName(newState)
                    + ", " + timer + ")")
        }
        if (newState<2000) {
            super.startState(newState, timer)
            return
        }

        setModeProperty(newState)
        setTimerProperty(timer)
     // SIT plays ANIMATIONS[0]; ACTION plays the index held in currentCmd, which comes from
     // actionPicker or from the 3 queued in initialize.
     when (newState) {
            2000 -> playAnimation(0, ANIMATIONS[newState - 2000], false)
            2001 -> playAnimation(0, ANIMATIONS[0], false, false, true)
            2002 -> {
                actionPlaying = true
                playAnimation(0, ANIMATIONS[currentCmd],false)}}
    }
    override fun getBlendDuration(cur: String, next: String): Float {
        // Repeating the sit animation blends in 0.1 instead of the default.
        if (cur == next && cur == ANIMATIONS[0]) {
            return 0.1F
        }
        return super.getBlendDuration(cur, next)
    }
    override fun mapRotationAnim(walkAnim: String, isOut: Boolean): String? {
        // Leaving the sit pose uses rotation/0; entering it gets no rotation animation.
        return if (walkAnim == ANIMATIONS[0]) {
            if (isOut) "rotation/0" else null
        } else super.mapRotationAnim(walkAnim, isOut)
    }
    override fun chooseNextState() {
        //get up when rain started or the scene has been running for long enough
        if (rainStarted || getElapsedTime() > 120){
            // Queues the get-up first, then the follow-up states in the order they must run; 120
            // is compared against getElapsedTime.
            requestState(0x7D1, 0)
            this.requestState(14, 2)
            requestState(18)
            this.requestState(500, 0)
            this.requestState(5, 0)
        }
        else  this.requestState(0x7D2, actionPicker.choose().toInt())
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            2000 -> "SIT"
            2001 -> "GETUP"
            2002 -> "ACTION"
            else -> super.getStateName(state)
        }
    }

    override fun reset() {
        super.reset()
        getEventBus().unsubscribe(this)
    }

    override fun initialize() {
        requestState(1001, 0)
        requestState(1002, 0)
        requestState(18)
        requestState(501)
        // The optional 1009 state is queued only in a good mood and when not tired.
        if (mood.isGood() && !isTired()) {
            this.requestState(1009, 0)
        }
        // Approach order: this actor's seat X, then target 34, then sit, then a first feeding.
        this.requestState(12, landscapeModel.getSeatLocator().getSeatX(actor))
        this.requestState(11, 34)
        this.requestState(2000, 0)
        this.requestState(2002, 3)
        super.initialize()
        // Subscribed last; reset removes the subscription.
        this.getEventBus().subscribe("rain", this)
    }

    override fun update2(elapsed: Long) {
        super.update2(elapsed)
        val dt = elapsed * .001f
            // Covers SIT, GETUP and ACTION (2000 to 2002).
            if (this.state in 0x7d0 until 0x7D3) {
            var trackEntry: SpineTrackEntry? = getTrackEntries()[0]
            //halfway through the feeding animation, call the chickens
            if (currentCmd == 3 && actionPlaying && trackEntry != null && trackEntry.trackTime / trackEntry.trackDuration > 0.5f){
                landscapeModel.getChickens().goTo(34)
                actionPlaying = false
            }
            stopAndSetState(0, dt)
            updateMotion(dt)
            //keep the actor on the z coordinate of its current location
            actor.worldZ = pathProvider.getPosition(getLocationId()).getValues()[1] + 1f
            when (state) {
                //while sitting, ease down towards -10
                0x7D0 -> {
                    var r = actor.worldY
                    // Exponential approach in which each step keeps exp(-2*dt) of the gap; with dt
                    // 0.5 starting from 0, the gap of 10 shrinks to about 3.7, giving about -6.3.
                    actor.worldY = (r - -10F) * exp(-dt * 2F) + -10F
                }
                //while getting up, ease back towards 0
                2001 -> {
                    var r = actor.worldY
                    actor.worldY = (r - 0F) * exp(-dt * 2F) + 0F
                }
                else -> {
                    actor.worldY = -10F
                }
            }
        }
    }

    override fun onEvent(e: Any?) {
        // The cast throws if the event is not an EventBus.Event.
        onRainEvent(e as EventBus.Event)
    }

    override fun getAnimDuration(state: Int, name: String): Float {
        return if (ANIMATIONS.contains(name)) animDuration else super.getAnimDuration(state, name)
    }

    fun onRainEvent(event: EventBus.Event){
        if (event.getType() == "rain"){
            rainStarted = true
            // State 9 is requested at once; rainStarted makes the next chooseNextState queue the
            // get-up.
            this.requestState(9, 0)
        }
    }
}
