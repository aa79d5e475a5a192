package armature

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.spine.SpineObject
import spine.SpineEvent

/**
 * The layer of a skeleton a sitting animal plays on: the animations of one [track] of [spine], and
 * the events of that track, by type ("start", "complete", "end" and the animations' own).
 */
class SitArmature(val spine: SpineObject, val trackIndex: Int) {
    /** The track of the layer. */
    inner class Track {
        var timeScale = 1f

        fun setAnimation(name: String) {
            // The time scale is applied to each animation set after it changes, not to the one
            // already playing.
            spine.state.setAnimation(trackIndex, name, false).timeScale = timeScale
        }

        /** Plays the animation of the track again from its start. */
        fun restart() {
            // Does nothing when the track plays no animation.
            spine.state.getCurrent(trackIndex)?.trackTime = 0f
        }
    }

    val track = Track()
    private val listeners = HashMap<EventListener<Event>, (SpineEvent) -> Unit>()

    fun addEventListener(type: String, listener: EventListener<Event>) {
        // The spine's events carry every track, so each wrapper passes on only its type and this
        // track.
        val call: (SpineEvent) -> Unit = { if (it.type == type && it.trackIndex == trackIndex) listener.onEvent(it) }
        listeners[listener] = call
        spine.events.add(call)
    }

    fun removeEventListener(type: String, listener: EventListener<Event>) {
        // The type is not used here: the listener is removed whatever type it was added for.
        listeners.remove(listener)?.let { spine.events.remove(it) }
    }
}
