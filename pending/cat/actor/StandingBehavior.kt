package cat.actor

import app.actor.LandscapeSpineActor

class StandingBehavior(actor: LandscapeSpineActor) : CatActor(actor) {

    override fun buildScript() {
        // No steps of its own
    }

    init {
        setSettingFlag(true)
    }

    /**
     * Puts the cat at spot 5 facing direction 1; buildScript adds nothing, so 1013 is the only
     * step.
     */
    override fun doStart() {
        setDirectionIndex(1)
        updateDirectionWithDefaults()
        val b = getLocations().getSpot(5)
        val point = b.getPoint()
        subject.worldX = point.coords()[0]
        subject.worldZ = point.coords()[1]

        pushStep(1013)
        super.doStart()
    }
}
