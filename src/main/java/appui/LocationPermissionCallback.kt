package appui

import permission.PermissionCallback

/**
 * A permission callback of the location search that also wants to know whether location may be used.
 */
abstract class LocationPermissionCallback : PermissionCallback() {
    /**
     * Told with granted false when location may not be used.
     */
    abstract fun onLocationPermissionResult(granted: Boolean)
}
