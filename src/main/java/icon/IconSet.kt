package icon

/**
 * The icons that the landscape's UI draws; they live as long as the stage that made them.
 */
class IconSet {
    var isDisposed = false
        private set

    /**
     * Only marks the set as disposed; calling it again changes nothing.
     */
    fun dispose() {
        isDisposed = true
    }
}
