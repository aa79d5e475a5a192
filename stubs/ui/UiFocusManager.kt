// Stand-in for the GL UI toolkit's focus manager: it passes an input event to the focused control.
package ui

import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.InputEvent

class UiFocusManager {
    /** The focused control's input; a listener consumes the event it handles. */
    val onFocusedEvent = Signal<InputEvent>()

    /** Returns true when the focused control consumed the event. */
    fun dispatchEvent(event: InputEvent): Boolean {
        onFocusedEvent.dispatch(event)
        return event.consumed
    }
}
