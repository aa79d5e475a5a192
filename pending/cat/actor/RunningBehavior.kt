package cat.actor

import app.actor.LandscapeSpineActor
import scene.landscape.WalkerActor

class RunningBehavior(actor: LandscapeSpineActor) : CatActor(actor) {

    /**
     * Eleven steps in a fixed order, with nothing random, unlike EventReactiveWalker.
     */
    override fun buildScript() {
        addStep(1, 9)
        addStep(1, 12)
        addStep(1, 14)
        addStep(1, 15)
        addStep(1, 10)
        addStep(1, 11)
        addStep(1, 13)
        addStep(1, 20)
        addStep(1, 3)
        addStep(1, 2)
        addStep(1011, 0)
    }

    init {
        setSettingFlag(true)
    }

    /**
     * Starts 2 units along z from spot 34, facing direction 1 and moving without inertia.
     */
    override fun doStart() {
        val b = getLocations().getSpot(34)
        val point = b.getPoint()
        subject.worldX = point.coords()[0]
        subject.worldZ = point.coords()[1] + 2f

        setDirectionIndex(1)
        setVelocityPlane(WalkerActor.MoveMode.NO_INERTIA)
        updateDirectionWithDefaults()

        super.doStart()
    }
}
