/*
 * Places the actor at node 34, two units deeper, facing direction 1 with no inertia. Its script is
 * ten steps with command 1 and differing arguments, then a single 1011. init sets the setting flag
 * before any start.
 */
package cat.actor

import app.actor.LandscapeSpineActor
import scene.landscape.WalkerActor

class RunningBehavior(actor: LandscapeSpineActor) : CatActor(actor) {

    override fun buildScript() {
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
        addCommand(1011, 0)
    }

    init {
        setSettingFlag(true)
    }

    override fun doStart() {
        val point = pathProvider.getNode(34).position
        actor.worldX = point.x
        actor.worldZ = point.y + 2f

        setDirectionIndex(1)
        moveMode = WalkerActor.MoveMode.NO_INERTIA
        updateDirection()

        super.doStart()
    }
}
