// Stand-in for the landscape's sound: the ambient sounds of its weather and wind. It keeps its
// state and plays nothing.
package sound

import render.LandscapeContext
import wind.WindModel

class SoundController(val context: LandscapeContext, val windModel: WindModel) {
    var isStarted = false
        private set
    var isDisposed = false
        private set
    private var play = false

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        play = value
    }

    fun start() {
        isStarted = true
    }

    fun dispose() {
        isDisposed = true
    }
}
