package app.grandpa

import app.actor.LandscapeSpineActor
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.thread.ThreadController
import script.Script

/**
 * Grandpa's controller: it runs his current scene, and lets him ride the horse's cart or sleigh,
 * when his scenes stop and he plays the ride's clip.
 */
class SceneController(override val actor: LandscapeSpineActor) : Actor2dScript(actor) {
    /** The scene grandpa plays now. */
    val currentScene: Script?
        get() = subScript

    /** The skin grandpa wears: his winter clothes in winter, else the one he was dressed in. */
    fun getSkinName(): String =
        if (actor.landscape.getContext().weather.day.getSeasonId() == "winter") "winter" else actor.spine.skeleton.skin ?: "default"

    var isRiding = false
        private set

    fun getThreadController(): ThreadController = actor.landscape.threadController

    /** Plays [scene] in place of the one playing. */
    fun runScene(scene: Script, listener: FinishListener? = null) {
        runSubScript(scene, listener)
    }

    fun setRiding(value: Boolean) {
        isRiding = value
    }

    /** Ends the scene playing. */
    fun stopActions() {
        subScript?.cancel()
    }

    /** Plays the clip [name] on grandpa's body, over and over. */
    fun startAnimation(name: String) {
        actor.spine.state.setAnimation(0, name, true)
    }
}
