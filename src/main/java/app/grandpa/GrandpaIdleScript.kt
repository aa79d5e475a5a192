package app.grandpa

import app.actor.LandscapeSpineActor
import scene.landscape.WalkerActor

/** Grandpa between his scenes: he stands, now and then for a while longer. */
class GrandpaIdleScript(actor: LandscapeSpineActor) : WalkerActor("grandpa_idle", actor) {
    override fun buildScript() {
        // The length is 5000 + 0..9999, so from 5000 to 14999.
        addCommand(4, 5000 + random.nextInt(10000))
    }
}
