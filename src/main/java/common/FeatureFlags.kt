package common

/**
 * Switches for features that are tried before they are released.
 */
object FeatureFlags {
    /** The home always shows the landscape of the place the device is at. */
    @JvmField
    var geoLandscapeForced = false

    /**
     * For Java callers; it reads the same field.
     */
    @JvmStatic
    fun isGeoLandscapeForced(): Boolean = geoLandscapeForced
}
