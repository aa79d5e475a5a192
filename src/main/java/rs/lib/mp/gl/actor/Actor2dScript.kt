package rs.lib.mp.gl.actor

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObjectEvent
import script.Script

/**
 * "Script" component for [Actor2d]
 */
abstract class Actor2dScript
(
        /**
         * Returns script host object
         * @return
         */
        open val actor: Actor2d
) : Script() {

    /** Gets the events passed to the script, after [onEvent2]. */
    val onEvent = Signal<DisplayObjectEvent>()

    open fun onEvent2(e: DisplayObjectEvent) {}
    protected open fun onEventLocal(e: DisplayObjectEvent) {

    }

    /**
     * Passes the event to [onEvent2].
     *
     * @param e
     */
    fun dispatchEvent(e: DisplayObjectEvent) {
        onEvent2(e)
        onEvent.dispatch(e)
        // The script this one runs gets the event too.
        (subScript as? Actor2dScript)?.dispatchEvent(e)
    }

    /**
     * This method is called when event is propagating trough parent script hierarchy
     *
     * @param e
     */
    open fun propagateEvent(e: DisplayObjectEvent) {
        // Ancestors handle the event first; this script's onEventLocal runs last.
        var parent: Script? = this.parent
        // The walk stops at the first parent that is not an Actor2dScript, even if scripts above
        // it are.
        if (parent != null && parent is Actor2dScript) {
            parent.propagateEvent(e)
        }
        onEventLocal(e)
    }
}
