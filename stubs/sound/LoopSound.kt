// Stand-in for the audio engine's looping sound: it keeps the state the code sets, plays nothing.
package sound

class LoopSound(val name: String) {
    var pan = 0f
        private set
    var volume = 1f
        private set
    var isPaused = false
        private set
    var isStarted = false
        private set
    var isDisposed = false
        private set

    fun start() {
        isStarted = true
    }

    fun setPan(value: Float) {
        pan = value
    }

    fun setVolume(value: Float) {
        volume = value
    }

    fun setPaused(value: Boolean) {
        isPaused = value
    }

    fun stop() {
        isStarted = false
    }

    fun dispose() {
        isDisposed = true
    }
}
