package app.grandpa

import rs.lib.mp.spine.SpineObject

/**
 * The skeletons of the village's props that play on their own, without an actor's script: each
 * registered one plays on the renderer's ticks once it is played.
 */
object SpineTicker {
    /**
     * An insertion-ordered set: registering twice keeps a single entry.
     */
    private val objects = LinkedHashSet<SpineObject>()

    fun register(obj: SpineObject) {
        objects.add(obj)
    }

    fun play(obj: SpineObject) {
        // Only registered skeletons are played; for any other skeleton, play does nothing.
        if (obj in objects) obj.isPlaying = true
    }

    fun unregister(obj: SpineObject) {
        objects.remove(obj)
        // Stops the skeleton even when it was never registered.
        obj.isPlaying = false
    }

    fun isRegistered(obj: SpineObject): Boolean = obj in objects
}
