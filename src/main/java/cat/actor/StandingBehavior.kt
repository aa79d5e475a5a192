/*
 * Places the actor at node 5 facing direction 1 and queues one 1013 command before super.doStart.
 * buildScript adds nothing, so that command is the only step.
 */
package cat.actor

import app.actor.LandscapeSpineActor

class StandingBehavior(actor: LandscapeSpineActor) : CatActor(actor) {

    override fun buildScript() {
        // No steps of its own
    }

    init {
        setSettingFlag(true)
    }

    override fun doStart() {
        setDirectionIndex(1)
        updateDirection()
        val point = pathProvider.getNode(5).position
        actor.worldX = point.x
        actor.worldZ = point.y

        addCommand(1013)
        super.doStart()
    }
}
