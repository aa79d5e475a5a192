/*
 * Walks the actor on a fixed route around the house without inertia. setupScene starts him at
 * waypoint 2 after commands 1001, 1002 and 502, and onFinish supplies the route as a list of
 * command-1 entries.
 */
package app.grandpa

import app.actor.LandscapeSpineActor
import core.DebugFlags
import core.Logger

class GrandpaWalkAround(controller: SceneController, actor: LandscapeSpineActor) :
    HomeScene("grandpa_walk_around_house", controller, actor, 0) {
    companion object {
    }

    init {
        investigateChances = 1
        moveMode = MoveMode.NO_INERTIA
        isFixed = true
    }


    override fun startState(state: Int, threads: Int) {
        if (DebugFlags.isDebug && isLogEnabled) Logger.info("===" + actor.name + ".setState(" + getStateName(state) + ", " + threads + ")")
        super.startState(state, threads)
    }

    override fun onFinish() {
        // Appends the same ten entries on every call, in this order: 9, 12, 14, 15, 10, 11, 13,
        // 20, 3, 2.
        addCommand(1, 9)
        addCommand(1, 12)
        addCommand(1, 14)
        addCommand(1, 15)
        addCommand(1, 10)
        addCommand(1, 11)
        addCommand(1, 13)
        addCommand(1, 20)

        addCommand(1, 3)
        addCommand(1, 2)
    }


    override fun setupScene() {
        addCommand(1001, 0)
        addCommand(1002, 0)

        addCommand(502, 0)

        // Starts the actor at waypoint 2, placed before the base setup.
        val node = pathProvider.getNode(2)
        val dest = node.position
        actor.worldX = dest.toArray()[0]
        actor.worldZ = dest.toArray()[1]
        super.setupScene()
    }


    override fun initActor() {
        super.initActor()
        // The umbrella animation is started only after the base actor setup is done.
        playUmbrellaAnim()
    }
}
