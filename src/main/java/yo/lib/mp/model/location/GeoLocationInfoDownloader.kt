package yo.lib.mp.model.location

import d7.GeoLocation

/**
 * Finds the location of a device fix; at most one fix waits for its location at a time.
 */
abstract class GeoLocationInfoDownloader {
    abstract fun download(location: GeoLocation, manual: Boolean)

    abstract fun cancel()

    abstract fun dispose()

    /**
     * The fix waiting for its location, null when none is.
     */
    abstract fun getPendingLocation(): GeoLocation?

    abstract fun isPending(): Boolean
}
