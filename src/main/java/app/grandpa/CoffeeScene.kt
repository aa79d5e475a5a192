/*
 * Runs a bench scene in which the character sits down with a cup of coffee, repeats random idle
 * actions, and stands up once rain starts or more than 180 seconds have passed. States from 2000
 * up (SIT, GETUP, ACTION) are handled here, and lower states go to HomeScene. A separate
 * "cup_of_coffee" element is shown or hidden through setCupOfCoffee, with coffeeCupShown tracking
 * whether it is on screen. The scene listens for "rain" from the moment init finishes until reset.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import core.DebugFlags
import core.Logger
import events.EventBus
import geom.Point2
import mood.Mood
import rs.lib.mp.event.EventListener
import mathutil.MathHelper
import kotlin.math.max
import kotlin.math.min

class CoffeeScene(controller: SceneController, actor: LandscapeSpineActor, private val mood: Mood, id: Int = 0) : HomeScene("grandpa_coffee", controller, actor, id), EventListener<EventBus.Event> {
    /**
     * Set once in init as 1 / getTimeScale(), so later time-scale changes do not reach it;
     * getAnimDuration gives this value to every name in walkAnims.
     */
    private val cupDuration: Float
    private var rainStarted: Boolean = false
    private var cupActor: LandscapeSpineActor? = null
    /**
     * Index 0 is the sitting animation, and ACTION uses its param as an index here. updateIdle
     * picks 1..3, and init uses 3.
     */
    private val walkAnims = arrayOf("bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff")
    private var coffeeCupShown = false

    init {
        cupDuration = 1f / getTimeScale()
        spotIndex = 1
        showCopClose = false
        showCopCheckRangeLeft = 0.65f
        // The bench is marked occupied for the whole scene.
        occupiedObjects.add(landscapeModel.getBench())
    }

    private val spineObject
        get() = cupActor?.spine

    override fun startState(state: Int, param: Int) {
        if (DebugFlags.isDebug && isLoggingEnabled()) {
            Logger.info("===" + character.name + ".setState(" + getStateName(state) + ", " + param + ")")
        }
        // Lower numbers go to the base class. The custom constants start at 2000, so they never
        // overlap with them.
        if (state < 2000) {
            super.startState(state, param)
        } else {
            setCurrentState(state)
            setStateParam(param)
            when (state) {
                SIT -> playAnimation(0, walkAnims[0], false)
                GETUP -> {
                    setCupOfCoffee(true)
                    playAnimation(0, walkAnims[0], false, false, true)
                }
                ACTION -> {
                    // ACTION hides the cup element, and GETUP shows it again.
                    setCupOfCoffee(false)
                    playAnimation(0, walkAnims[getStateParam()], false)
                }
            }
        }
    }

    override fun getBlendDuration(cur: String, next: String): Float {
        // Replaying bench_sit after itself blends over 0.1 s. Any switch into bench_sit or
        // idle_sniff is instant, and every other pair uses the base blend.
        if (cur == next && cur == walkAnims[0]) {
            return 0.1f
        }
        val blend2Anims = arrayOf(walkAnims[0], walkAnims[3])
        if (blend2Anims.contains(next)) {
            return 0f
        }
        return super.getBlendDuration(cur, next)
    }

    override fun mapRotationAnim(walkAnim: String, turnLeft: Boolean): String? {
        // From the sitting animation, only a left turn maps to "rotation/0"; a right turn gives
        // null.
        return if (walkAnim == walkAnims[0]) {
            if (turnLeft) "rotation/0" else null
        } else {
            super.mapRotationAnim(walkAnim, turnLeft)
        }
    }

    override fun getStateName(state: Int): String {
        return when (state) {
            SIT -> "SIT"
            GETUP -> "GETUP"
            ACTION -> "ACTION"
            else -> super.getStateName(state)
        }
    }

    override fun reset() {
        // Everything is torn down before the base reset, and unlistening stops later rain events
        // from reaching this scene.
        cupActor?.dispose()
        disposeSituationElement("cup_of_coffee")
        eventHandler.unlisten(this)
        super.reset()
    }

    override fun init() {
        gotoState(1001, 0)
        gotoState(1002, 0)
        val sx = landscapeModel.getSeatX(character)
        // With flag 1 the character is placed at spot 34, shifted by the seat X. Otherwise states
        // carrying the seat X and spot 34 as params are queued.
        if (hasFlag(1)) {
            val p = getSpots().getSpot(34).getLocation()
            character.worldX = sx + p.coords[0]
            character.worldZ = p.coords[1]
        } else {
            gotoState(18)
            gotoState(501)
            if (mood.isPositive() && !isBusy()) {
                // Queued only when the mood is positive and the scene is not busy.
                gotoState(1009, 0)
            }
            gotoState(12, sx)
            gotoState(11, 34)
        }
        // The scene always ends init queued as SIT then ACTION 3, with the cup shown. The rain
        // listener is registered only after super.init().
        gotoState(SIT, 0)
        gotoState(ACTION, 3)
        setCupOfCoffee(true)
        super.init()
        eventHandler.on("rain", this)
    }

    private fun setCupOfCoffee(value: Boolean) {
        // This guard makes repeated calls no-ops, so the element is never added twice or disposed
        // when absent.
        if (value == coffeeCupShown) return
        coffeeCupShown = value
        if (value) {
            addObject(1, 0, "cup_of_coffee", null, 1f, 1f, Point2(10f, 0f), Point2(0f), 0f, 0f)
        } else {
            disposeSituationElement("cup_of_coffee")
        }
    }

    override fun update(dt: Long) {
        super.update(dt)
        // dt is in milliseconds, so 500 becomes 0.5.
        val dt2 = dt / 1000f
        when (getCurrentState()) {
            SIT, GETUP, ACTION -> {
                updateAnimation(0, dt2)
                updateObjects(dt2)
                // Each frame Z is pinned one unit past the current spot's Z.
                character.worldZ = getSpots().getSpotPosition(getCurrentSpot()).coords[1] + 1f
                when (getCurrentState()) {
                    // MathHelper.fromTo is given a step of dt2 * 2, so a 0.5 s frame passes 1.
                    // ACTION snaps Y straight to -10.
                    SIT -> character.worldY = MathHelper.fromTo(character.worldY, -10f, dt2 * 2)
                    GETUP -> character.worldY = MathHelper.fromTo(character.worldY, 0f, dt2 * 2)
                    else -> character.worldY = -10f
                }
            }
        }
        // The fade of the cup's track 1 follows the shadow length divided by 1.5, clamped to 0..1.
        // For example, 0.75 gives 0.5 and 3 gives 1.
        val h = spineObject?.state?.getCurrent(1)
        h?.let { it.alpha = min(max(shadowLength.getValue() / 1.5f, 0f), 1f) }
    }

    override fun onEvent(event: EventBus.Event) {
        onWeatherEvent(event)
    }

    override fun getAnimDuration(state: Int, name: String): Float {
        return if (walkAnims.contains(name)) cupDuration else super.getAnimDuration(state, name)
    }

    override fun initActor() {
        super.initActor()
        // Track 1 starts at alpha 0, and update then fades it in or out each frame.
        cupActor = createSituationElement("cup_of_coffee", "idle", 1f) {
            spineObject?.defaultMix = 0.5f
            spineObject?.setAnimation(0, "idle", true)
            val tt = spineObject?.setAnimation(1, "idle_walk", true)
            if (tt != null) {
                tt.alpha = 0f
            }
        }
    }

    fun onWeatherEvent(event: EventBus.Event) {
        if (event.type == "rain") {
            // Setting the flag makes updateIdle stop choosing ACTION. Queued ACTION states are
            // dropped before state 9 is entered.
            rainStarted = true
            removeStates { i -> i.first == ACTION }
            gotoState(9)
        }
    }

    override fun updateIdle() {
        // Random actions continue while it is dry and at most 180 s have elapsed. After that,
        // GETUP is queued ahead of the base-class exit states.
        if (!rainStarted && !(getElapsedSeconds() > 180f)) {
            gotoState(ACTION, getRandom().nextInt(1, 4))
        } else {
            gotoState(GETUP)
            gotoState(14, 2)
            gotoState(18)
            gotoState(500)
            gotoState(5)
        }
    }

    companion object {
        private const val SIT = 2000
        private const val GETUP = 2001
        private const val ACTION = 2002
    }
}
