package yo.lib.mp.model.ui

/**
 * Picks the icons that show the weather; it lives as long as its owner.
 */
class WeatherIconPicker {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
