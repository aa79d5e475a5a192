package scene.landscape

import app.actor.LandscapeSpineActor
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * The door of the village house, which the grandparents go in and out by. Its animations are set
 * and queued on the door's skeleton once it has loaded; [reset] shuts it.
 */
class DoorController {
    var spine: SpineObject? = null
        private set

    fun setSpine(value: SpineObject?) {
        spine = value
        // A new skeleton starts shut.
        reset()
    }

    /** Plays [name] at once, at [timeScale]. */
    fun setAnimation(name: String, timeScale: Float) {
        // Does nothing until the door has loaded. The animation replaces track 0 and doesn't loop.
        spine?.state?.setAnimation(0, name, false)?.timeScale = timeScale
    }

    /** Plays [name] at [timeScale]: at once, or, for a [loop], after the animation playing. */
    fun setAnimation(name: String, timeScale: Float, loop: Boolean) {
        play(name, timeScale, loop)
    }

    /** Plays [name] after the animation playing, at [timeScale]. */
    fun addAnimation(name: String, timeScale: Float, loop: Boolean) {
        // With a delay of 0 it starts as the current entry ends.
        spine?.state?.addAnimation(0, name, loop, 0f)?.timeScale = timeScale
    }

    /** The door's actor, once it is placed. */
    var root: LandscapeSpineActor? = null

    /**
     * False while the door has not loaded.
     */
    fun hasAnimation(name: String): Boolean = spine?.state?.hasAnimation(name) == true

    /**
     * Plays [name] at [timeScale]: at once, or, for a [loop], after the animation playing; null
     * while the door has not loaded.
     */
    fun play(name: String, timeScale: Float, loop: Boolean = false): SpineTrackEntry? {
        val state = spine?.state ?: return null
        // A loop with nothing playing starts at once. A non-loop always replaces what plays.
        val entry = if (loop && state.getCurrent(0) != null) state.addAnimation(0, name, true, 0f) else state.setAnimation(0, name, loop)
        entry.timeScale = timeScale
        return entry
    }

    /** The door stands shut. */
    fun reset() {
        // The looping "idle" replaces whatever played on track 0.
        spine?.state?.setAnimation(0, "idle", true)
    }
}
