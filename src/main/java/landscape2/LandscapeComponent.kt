/*
 * Base actor that holds one private listener on landscapeContext.onChange only while enabled and
 * forwards every event to handleLandscapeEvent. Subclasses supply the handler and can read the
 * context's camera.
 */
package landscape2

import actor.BaseActor
import render.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import scene.Camera

abstract class LandscapeComponent(
    protected val landscapeContext: LandscapeContext,
) : BaseActor() {
    private inner class LandscapeEventListener : EventListener<Event> {
        override fun onEvent(value: Event) {
            handleLandscapeEvent(value)
        }
    }

    private val listener = LandscapeEventListener()

    val camera: Camera
        get() = landscapeContext.camera

    /**
     * Called for events of the landscape context while the component is enabled.
     */
    protected abstract fun handleLandscapeEvent(value: Event)

    override fun setEnabled(value: Boolean) {
        // The early return keeps the listener from being added twice or removed when it was never
        // added.
        if (super.isEnabled() == value) return
        super.setEnabled(value)
        if (value) {
            landscapeContext.onChange.add(listener)
        } else {
            landscapeContext.onChange.remove(listener)
        }
    }

    override fun isEnabled(): Boolean = super.isEnabled()
}
