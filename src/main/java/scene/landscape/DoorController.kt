package scene.landscape

import rs.lib.mp.spine.SpineObject

/**
 * The door of the village house, which the grandparents go in and out by. Its animations are set
 * and queued on the door's skeleton once it has loaded; [reset] shuts it.
 */
class DoorController {
    var spine: SpineObject? = null
        private set

    fun setSpine(value: SpineObject?) {
        spine = value
        reset()
    }

    /** Plays [name] at once, at [timeScale]. */
    fun setAnimation(name: String, timeScale: Float) {
        spine?.state?.setAnimation(0, name, false)?.timeScale = timeScale
    }

    /** Plays [name] after the animation playing, at [timeScale]. */
    fun addAnimation(name: String, timeScale: Float, loop: Boolean) {
        spine?.state?.addAnimation(0, name, loop, 0f)?.timeScale = timeScale
    }

    /** The door stands shut. */
    fun reset() {
        spine?.state?.setAnimation(0, "idle", true)
    }
}
