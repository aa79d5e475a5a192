/*
 * Places the actor 10 along x and 2 along z from waypoint 29, then queues command 12 with 100 and
 * command 11 with 23 ahead of the base setup. onFinish is empty, so nothing further is queued once
 * those commands have run.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import core.DebugFlags
import core.Logger
import mood.Mood

class GrandpaTestbed(controller: SceneController, actor: LandscapeSpineActor, mood: Mood, stateCount: Int) :
    HomeScene("grandpa_testbed", controller, actor, 1) {
    companion object {
    }

    init {
        // Position the actor 10 right and 2 ahead of waypoint 29 before the base setup runs.
        investigateChances = 1
        isFixed = true
    }

    private var _currentSceneStep = 1

    override fun startState(state: Int, threads: Int) {
        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + threads + ")")
        super.startState(state, threads)
    }

    override fun onFinish() {
    }





    override fun setupScene() {
        queueAction(1001)
        queueAction(1002)

        val dest = pathProvider.getNode(29).position
        actor.worldX = dest.toArray()[0] + 10f
        actor.worldZ = dest.toArray()[1] + 2f
        addCommand(12, 100)
        addCommand(11, 23)

        super.setupScene()
    }

    override fun getWalkVariant(): Int =
        2
}
