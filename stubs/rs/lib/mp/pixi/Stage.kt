// Stand-in for the GL renderer's stage and its UI manager: the root of the display list, the
// dispatcher of input events, the focus manager and the UI theme. It draws nothing.
package rs.lib.mp.pixi

import rs.lib.mp.event.Signal
import ui.UiFocusManager

/**
 * The root of a renderer's display list.
 */
open class Stage(val renderer: PixiRenderer) : Container() {
    private val eventDispatcher = Signal<InputEvent>()
    private val uiManager = UiManager()

    init {
        renderer.setStage(this)
        current = this
    }

    override val stage: Stage?
        get() = this

    fun getEventDispatcher(): Signal<InputEvent> = eventDispatcher

    fun getUiManager(): UiManager = uiManager

    override fun doDispose() {
        super.doDispose()
        if (renderer.getStage() === this) renderer.setStage(null)
        if (current === this) current = null
    }

    companion object {
        private var current: Stage? = null

        /** The stage created last and not disposed. */
        fun getCurrent(): Stage? = current
    }
}

class UiManager {
    private val focusManager = UiFocusManager()
    private val theme = Theme()
    private var activePopup: Popup? = null

    /** Pixels per density-independent pixel. */
    fun dpScale(): Float = 1f

    fun theme(): Theme = theme

    fun getFocusManager(): Any = focusManager

    fun getActivePopup(): Popup? = activePopup

    fun setActivePopup(popup: Popup?) {
        activePopup = popup
    }
}

class Theme {
    private val fontStyle = FontStyle(14f)

    fun fontStyle(): FontStyle = fontStyle
}

class FontStyle(val size: Float)

/** A popup shown over the stage. */
open class Popup : Container() {
    fun close() {
        requireStage().getUiManager().setActivePopup(null)
        parent?.removeChild(this)
    }
}
