package app.actor

import events.EventBus
import rs.lib.mp.pixi.DisplayObject

/** Base for actors that drive animations on a body. */
abstract class AnimationActor(private val body: DisplayObject) {
    val events = EventBus()

    /**
     * When forceIfSame is true the animation is set even if it matches the one already playing.
     */
    abstract fun setAnimation(track: Int, name: String, loop: Boolean, forceIfSame: Boolean = false)
}
