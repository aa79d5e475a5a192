/*
 * Sends grandma between waypoints until elapsedTime exceeds 60, then queues the same closing
 * commands the milking script uses. doStart queues 18 and 501 with 1 unless flag bit 1 is set,
 * then 14 with waypoint 8. Each onFinish either adds 14 with a random entry of wanderTargets or
 * ends the wander.
 */
package app.grandma

import core.DebugFlags
import core.Logger
import app.actor.LandscapeSpineActor

class WanderState(m: GrandmaActor, actor: LandscapeSpineActor, startState: Int = 0): GrandmaBaseActor("grandma_wander", m, actor, startState) {
    private val wanderTargets = arrayOf(15, 11, 34, 8, 5, 1, 18, 9)

    override fun setState(i: Int, i1: Int) {
        if (DebugFlags.isDebug && isLogEnabled) {
            Logger.info("===" + target.name + ".setState(" + getStateName(i) + ", " + i1 + ")")
        }
        if (i < 2000){
            super.setState(i, i1)
            return
        }
        currentState = i
        step = i1
    }

    override fun onFinish() {
        if (elapsedTime > 60) {
            addCommand(14, 2)
            addCommand(18)
            addCommand(500)
            addCommand(5)
        } else {
            addCommand(14, wanderTargets.random())
        }
    }

    override fun doStart() {
        if (!hasFlagBit(1)) {
            addCommand(18)
            addCommand(501, 1)
        }
        addCommand(14, 8)
        super.doStart()
    }

    companion object
}
