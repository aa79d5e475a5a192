package app.grandpa

import app.actor.LandscapeSpineActor
import geom.Point2
import scene.landscape.WalkerActor

// The grandpa scenes the village's animals take part in, with what the animals read of them. The
// scenes themselves come back with grandpa's scenes, which take the place of these declarations.

/** Grandpa throws a stick or a sausage for the dog and pets it. */
abstract class DogFetchGame(actor: LandscapeSpineActor, type: Int) : WalkerActor("grandpa_dog_play", actor, type) {
    abstract fun getStickActor(): LandscapeSpineActor?

    abstract fun getSosiskaActor(): LandscapeSpineActor?

    abstract fun setPetting(value: Boolean)

    companion object {
        val STICK_RELEASE_OFFSET = Point2(45f, 5f)
        val IDLE_OFFSET = Point2(-45f, -0f)
        val CATCH_SCALE = Point2(0.75f, 0.75f)
        val SAUSAGE_OFFSET = Point2(-9f, 5f)
    }
}

/** Grandpa painting at his easel. */
abstract class GrandpaArtist(actor: LandscapeSpineActor, type: Int) : WalkerActor("grandpa_artist", actor, type)
