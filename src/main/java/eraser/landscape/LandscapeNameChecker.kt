package eraser.landscape

/**
 * Tells whether a storage already holds a landscape of a name.
 */
interface LandscapeNameChecker {
    /**
     * True when a landscape of exactly this name is already stored.
     */
    fun hasLandscape(landscapeName: String): Boolean
}
