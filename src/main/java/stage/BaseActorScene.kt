package stage

import rs.lib.mp.pixi.Container

/**
 * A scene of a window, where actors play. A runnable scene is started by its window; the others
 * start their actors themselves.
 */
abstract class BaseActorScene(val window: GameWindow) : Container() {
    var isActive = false
        private set
    /**
     * The window starts a runnable scene; the others start their actors themselves.
     */
    var isRunnable = true

    fun setActive(value: Boolean) {
        // onActiveChanged runs only on a real change.
        if (isActive == value) return
        isActive = value
        onActiveChanged(value)
    }

    open fun onShow() {
    }

    open fun onHide() {
    }

    /** Returns true when the scene said something. */
    open fun onSpeech(isRandom: Boolean): Boolean = false

    open fun onActiveChanged(value: Boolean) {
    }
}
