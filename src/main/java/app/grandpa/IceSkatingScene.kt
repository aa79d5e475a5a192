/*
 * Runs an ice-skating scene for the character. init brings the character to spot 18, either
 * directly when flag 1 is set or through queued base states, and then starts SKATING with index 0.
 * updateIdle then keeps choosing random skating moves until more than 180 s have elapsed, after
 * which it queues the finish move and the exit states. Every skate animation's duration comes from
 * skateSpeed, which depends on the current mood intensity.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import core.DebugFlags
import core.Logger
import mood.Mood

class IceSkatingScene(controller: SceneController, actor: LandscapeSpineActor, private val mood: Mood, id: Int = 0) : HomeScene("grandpa_ice_skating", controller, actor, id) {
    /**
     * The SKATING param indexes this array. Index 0 is used in init, 1 at the end, and 2..5 in the
     * random loop.
     */
    private val skateAnims = arrayOf("skates/start", "skates/finish", "skates/skating", "skates/skating2", "skates/toe_loop", "skates/lastochka")
    private var finished: Boolean = false

    init {
        spotIndex = 1
    }

    private val skateSpeed: Float
        get() = (1f + mood.getIntensity() * 0.20000005f) / getTimeScale()

    override fun init() {
        gotoState(1001)
        gotoState(1002)
        if (hasFlag(1)) {
            val p = getSpots().getSpot(18).getLocation()
            character.worldX = p.coords[0]
            character.worldZ = p.coords[1]
        } else {
            gotoState(18)
            gotoState(501)
            gotoState(1, 3)
            gotoState(1, 18)
        }
        gotoState(SKATING, 0)
        super.init()
    }

    override fun startState(state: Int, param: Int) {
        if (DebugFlags.isDebug && isLoggingEnabled()) {
            Logger.info("===" + character.name + ".setState(" + getStateName(state) + ", " + param + ")")
        }
        // Culling is switched on for every state and turned off only inside SKATING.
        getContainer().useCulling = true
        if (state < 2000) {
            super.startState(state, param)
        } else {
            setCurrentState(state)
            setStateParam(param)
            when (state) {
                SKATING -> {
                    playAnimation(0, skateAnims[getStateParam()], false)
                    getContainer().useCulling = false
                    // While skating, the direction is fixed to 1 and interaction is disabled.
                    setDirection(1)
                    setInteractive(false)
                }
            }
        }
    }

    override fun update(dt: Long) {
        super.update(dt)
        val dt2 = dt * 0.001f
        when (getCurrentState()) {
            SKATING -> updateAnimation(0, dt2)
        }
    }

    override fun updateIdle() {
        if (!finished && !(getElapsedSeconds() > 180f)) {
            // nextInt(2, 6) yields 2..5, so it never picks start or finish.
            gotoState(SKATING, getRandom().nextInt(2, 6))
        } else {
            gotoState(SKATING, 1)
            gotoState(1, 2)
            gotoState(18)
            gotoState(500)
            gotoState(5)
        }
    }

    override fun getAnimDuration(state: Int, name: String): Float {
        return when (name) {
            in skateAnims -> skateSpeed
            else -> super.getAnimDuration(state, name)
        }
    }

    companion object {
        private const val SKATING = 2000
    }
}
