package cat.behavior

import app.actor.LandscapeSpineActor
import core.FloatRange
import rs.lib.mp.event.Signal

/** The places of a spot an animal sits at: it sits at the first and drinks at the others. */
class SitTarget(val nodes: List<Int>) {
    /**
     * Set only by occupy; nothing here clears it.
     */
    var occupant: LandscapeSpineActor? = null
        private set

    fun size(): Int = nodes.size

    fun occupy(actor: LandscapeSpineActor) {
        occupant = actor
    }
}

/**
 * Whether a spot can be sat at ([isReady]) and whether someone else has taken it ([isOccupied]);
 * [events] tells of each change. An animal stays there for [stayDelay] milliseconds.
 */
class SitState(val stayDelay: FloatRange) {
    val events = Signal<Any?>()
    var isReady = false
        private set
    var isOccupied = false
        private set

    fun setReady(value: Boolean) {
        // An unchanged value dispatches nothing, so listeners hear only real changes.
        if (isReady == value) return
        isReady = value
        // The state itself is dispatched, and listeners read both flags from it.
        events.dispatch(this)
    }

    fun setOccupied(value: Boolean) {
        if (isOccupied == value) return
        isOccupied = value
        events.dispatch(this)
    }
}

/** A spot at the waypoint [node] where an animal sits; [holder] is the animal there. */
class SitSpot(val node: Int, val sitTarget: SitTarget?, val sitState: SitState?) {
    var holder: LandscapeSpineActor? = null
}
