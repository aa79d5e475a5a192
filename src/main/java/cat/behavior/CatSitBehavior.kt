/*
 * Holds a cat at an optional sit spot, playing drink-up and drink-down clips on track 1 and
 * leaving through a LeaveSpotScript. Each countdown is a Long that uses −1 for idle, and onUpdate
 * subtracts delta from each one. An expiry either triggers a drink step or a new sit attempt, or
 * sets scriptPending. Leaving waits until the drinking flag clears, and that flag is set by
 * playDrinkUp and cleared when the armature reports "drinkDown" complete. onActivate registers
 * three listeners and onDeactivate removes them, so onActivate must run first because sitArmature
 * is lateinit.
 */
package cat.behavior

import armature.SitArmature
import behavior.Behavior
import behavior.Manager
import behavior.LeaveSpotScript
import context.LandscapeContextDelta
import core.FloatRange
import util.RandomUtils
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectEvent
import spine.SpineEvent

class CatSitBehavior(man: Manager, private val spot: SitSpot?) : Behavior(man) {
    private lateinit var sitArmature: SitArmature

    private var drinking = false

    private var drinkUpTimer: Long = -1

    private var drinkDownTimer: Long = -1

    private var sitTimer: Long = -1

    private var stayTimer: Long = -1

    private var checkTimer: Long = -1

    private var scriptPending = false

    /**
     * Sitting needs a spot whose sitTarget has size at least 2, and never happens mid-drink.
     */
    private fun canSit(): Boolean {
        val spot = this.spot
        val sitTarget = spot?.sitTarget
        return sitTarget != null && sitTarget.size() >= 2 && !drinking
    }

    private fun playDrinkDown() {
        val track = actor.spine.state
        track.setTimeScale(1f)
        track.addAnimation(1, "drinkDown", false, 0f)
        this.resetDrinkUpTimer()
    }

    /**
     * While already drinking, this only rearms the up timer; otherwise it queues "drinkUp" and
     * arms the down timer, which later queues "drinkDown" and rearms the up timer again.
     */
    private fun playDrinkUp() {
        if (this.drinking) {
            this.resetDrinkUpTimer()
        } else {
            this.drinking = true
            val track = actor.spine.state
            track.setTimeScale(1f)
            track.addAnimation(1, "drinkUp", false, 0f)
            this.resetDrinkDownTimer()
        }
    }

    private fun leaveSpot() {
        val spot = spot ?: return
        // The leave path is found from the cat's index at this spot.
        val startIndex = life.findSpot(actor, spot)
        val seekPath = life.findSpots(spot, startIndex)
        val script = LeaveSpotScript(actor, seekPath)
        actor.runScript(script)
    }

    private fun resetDrinkDownTimer() {
        this.drinkDownTimer = RandomUtils.randomInRange(DOWN_DELAY_RANGE).toLong()
    }

    private fun resetDrinkUpTimer() {
        this.drinkUpTimer = RandomUtils.randomInRange(UP_DELAY_RANGE).toLong()
    }

    private fun resetSitTimer() {
        this.sitTimer = RandomUtils.randomInRange(SIT_DELAY_RANGE).toLong()
    }

    private fun sitDown() {
        if (!this.canSit()) {
            return
        }
        val sitTarget = checkNotNull(this.spot).sitTarget ?: return
        sitTarget.occupy(actor)
        // canSit has already ruled out drinking, so this always starts a new drink.
        this.playDrinkUp()
    }

    private fun checkState() {
        val spot = spot ?: return
        val state = checkNotNull(spot.sitState)
        val isReady = state.isReady
        val isOccupied = if (isReady) state.isOccupied else false
        // Returns when nothing needs to change: occupied with no check timer, or unoccupied with
        // one already running.
        if (isOccupied == (this.checkTimer == -1L)) {
            return
        }
        // An occupied spot cancels a pending check; an unready or free spot starts one, and when
        // it expires the cat leaves.
        if (isOccupied) {
            this.checkTimer = -1
            return
        }
        this.checkTimer = RandomUtils.randomInRange(CHECK_DELAY_RANGE).toLong()
    }

    fun tryDrinkUp() {
        if (!this.canSit()) {
            return
        }
        this.playDrinkUp()
    }

    override fun onDeactivate() {
        // Teardown mirrors onActivate: it releases the holder and removes the three listeners so
        // they stop calling checkState or leaveSpot.
        spot?.holder = null
        this.sitArmature.removeEventListener("complete", this.armatureListener)
        if (this.spot != null) {
            checkNotNull(spot.sitState).events.remove(this.stateListener)
        }
        actor.landscapeView.context.onChange.remove(this.contextListener)
    }

    override fun onActivate() {
        if (this.spot != null) {
            spot.holder = actor
        }
        actor.isInteractive = false
        val sitArmature = SitArmature(actor.spine, 1)
        this.sitArmature = sitArmature
        sitArmature.track.setAnimation("drinkUp")
        sitArmature.addEventListener("complete", this.armatureListener)
        actor.spine.isPlaying = true
        val landscape = life.getContainer()
        // The actor is added to the landscape container only if it is not already there, so
        // re-activation does not add it twice.
        if (!landscape.contains(actor)) {
            landscape.addChild(actor)
        }
        if (this.spot != null) {
            // The stay timer is armed only with a spot, taking a random value from the spot's
            // stayDelay range.
            this.stayTimer = RandomUtils.randomInRange(checkNotNull(spot.sitState).stayDelay).toLong()
        }
        actor.landscapeView.context.onChange.add(this.contextListener)
        if (this.spot != null) {
            checkNotNull(spot.sitState).events.add(this.stateListener)
        }
        sitArmature.track.restart()
        this.resetDrinkUpTimer()
        this.resetSitTimer()
    }

    override fun onUpdate(delta: Long) {
        val timer = this.drinkUpTimer
        if (timer != -1L) {
            this.drinkUpTimer = timer - delta
            if (this.drinkUpTimer < 0) {
                this.drinkUpTimer = -1
                this.playDrinkUp()
            }
        }
        val timer2 = this.drinkDownTimer
        if (timer2 != -1L) {
            this.drinkDownTimer = timer2 - delta
            if (this.drinkDownTimer < 0) {
                this.drinkDownTimer = -1
                this.playDrinkDown()
            }
        }
        val timer3 = this.sitTimer
        if (timer3 != -1L) {
            this.sitTimer = timer3 - delta
            if (this.sitTimer < 0) {
                this.sitTimer = -1
                this.sitDown()
                // The sit timer rearms after every expiry, so sitDown is retried at random
                // intervals for as long as the behavior runs.
                this.resetSitTimer()
            }
        }
        val timer4 = this.stayTimer
        if (timer4 != -1L) {
            this.stayTimer = timer4 - delta
            if (this.stayTimer < 0) {
                this.stayTimer = -1
                // The stay and check timers only mark a pending leave, and the check after them
                // performs it.
                this.scriptPending = true
            }
        }
        val timer5 = this.checkTimer
        if (timer5 != -1L) {
            this.checkTimer = timer5 - delta
            if (this.checkTimer < 0) {
                this.checkTimer = -1
                this.scriptPending = true
            }
        }
        // Leave the spot only once the current drink has finished.
        if (this.scriptPending && !this.drinking) {
            this.scriptPending = false
            this.leaveSpot()
        }
    }

    override fun onEventReceived(e: DisplayObjectEvent) {
        // Any display-object event received makes the cat leave the spot at once.
        this.leaveSpot()
    }

    private val stateListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            checkState()
        }
    }

    private val contextListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // The payload must be a LandscapeContextDelta, or the cast throws.
            val delta = (value as DataEvent<*>).data as LandscapeContextDelta
            if (delta.changed || delta.weatherChanged) {
                checkState()
            }
        }
    }

    private val armatureListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            val event = value as SpineEvent
            // The drinking flag clears only when "drinkDown" completes, which unblocks both
            // sitting and a pending leave.
            if (drinking && event.animationName == "drinkDown") {
                drinking = false
            }
        }
    }

    companion object {
        /**
         * The delay ranges are in the same units as the delta given to onUpdate; for example, the
         * next drink-up comes 5,000 to 60,000 units after the last drink-down.
         */
        private val UP_DELAY_RANGE: FloatRange = FloatRange(5_000f, 60_000f)

        private val DOWN_DELAY_RANGE: FloatRange = FloatRange(2_000f, 4_000f)

        private val SIT_DELAY_RANGE: FloatRange = FloatRange(5_000f, 60_000f)

        private val CHECK_DELAY_RANGE: FloatRange = FloatRange(2_000f, 10_000f)
    }
}
