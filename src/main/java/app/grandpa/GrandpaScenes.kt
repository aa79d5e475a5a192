package app.grandpa

import app.actor.LandscapeSpineActor
import scene.landscape.WalkerActor

// The grandpa scenes the village's animals take part in, with what the animals read of them. The
// scenes themselves come back with grandpa's scenes, which take the place of these declarations.

/** Grandpa on the bench; [getVariant] is how he sits there. */
abstract class GrandpaBench(actor: LandscapeSpineActor, type: Int) : WalkerActor("grandpa_bench", actor, type) {
    abstract fun getVariant(): Int
}
