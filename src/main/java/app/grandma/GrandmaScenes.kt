package app.grandma

import app.actor.LandscapeSpineActor
import geom.Point2
import rs.lib.mp.gl.actor.Actor2dScript
import script.Script
import scene.landscape.WalkerActor

// The grandma scenes the village's animals take part in, with what the animals read of them. The
// scenes themselves come back with grandma's scenes, which take the place of these declarations.

/** Grandma's controller; [getState] is the scene she plays. */
abstract class GrandmaActor(spineActor: LandscapeSpineActor) : Actor2dScript(spineActor) {
    abstract fun getState(): Script?
}

/** Grandma on the bench. */
abstract class GrandmaBench(actor: LandscapeSpineActor, type: Int) : WalkerActor("grandma_bench", actor, type)

/** Grandma having her coffee. */
abstract class GrandmaCoffee(actor: LandscapeSpineActor, type: Int) : WalkerActor("grandma_coffee", actor, type)

/**
 * Grandma milking the cow: [getPose] is the waypoint she milks at, [currentBucketOffset] where the
 * bucket stands from it.
 */
abstract class MilkCowState(actor: LandscapeSpineActor, type: Int) : WalkerActor("grandma_milk_cow", actor, type) {
    abstract fun getPose(): Int

    abstract fun currentBucketOffset(): Point2
}
