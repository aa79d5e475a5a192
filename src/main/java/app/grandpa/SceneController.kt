package app.grandpa

import app.actor.LandscapeSpineActor
import rs.lib.mp.gl.actor.Actor2dScript
import script.Script

/**
 * Grandpa's controller: it runs his current scene, and lets him ride the horse's cart or sleigh,
 * when his scenes stop and he plays the ride's clip.
 */
class SceneController(override val actor: LandscapeSpineActor) : Actor2dScript(actor) {
    /** The scene grandpa plays now. */
    val currentScene: Script?
        get() = subScript

    var isRiding = false
        private set

    /** The scene playing when it is grandpa painting, else null. */
    fun getArtist(): GrandpaArtist? = currentScene as? GrandpaArtist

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
