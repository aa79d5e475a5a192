package script

import app.actor.LandscapeSpineActor
import scene.landscape.WalkerActor

/** A hen of the yard: it walks from spot to spot of the yard and pecks about at each. */
class Chicken(actor: LandscapeSpineActor) : WalkerActor("chicken", actor) {
    override fun buildScript() {
        // A random field node of the yard; Kotlin's random() throws when fieldNodes() is empty.
        addCommand(1, landscapeModel.fieldNodes().random(random))
        // The value runs from 2000 to 5999.
        addCommand(4, 2000 + random.nextInt(4000))
    }
}
