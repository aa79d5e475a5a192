package wind

import render.LandscapeContext

/**
 * The wind of a landscape, from the weather of its context. It is disposed with the landscape.
 */
class WindModel {
    private var context: LandscapeContext? = null
    private var play = false
    var isDisposed = false
        private set

    fun setContext(value: LandscapeContext) {
        context = value
    }

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        play = value
    }

    /** The wind speed in metres a second; 0 without a context. */
    fun getSpeed(): Float = context?.weather?.getWindSpeed() ?: 0f

    fun dispose() {
        // The context is dropped, so the speed reads 0 afterwards; the play flag is kept.
        isDisposed = true
        context = null
    }
}
