package device

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import app.permission.LocationPermissions
import core.AppContext
import d7.GeoLocation
import yo.lib.mp.model.YoModel

/**
 * The device's position from the platform's location service, handed to the geo-location monitor
 * while the location permission is granted: the last known fix at start, then a fix at most every
 * [MIN_INTERVAL_MS] or [MIN_DISTANCE_M].
 */
object LocationMonitor : LocationListener {
    private const val PROVIDER = LocationManager.NETWORK_PROVIDER
    /**
     * 15 × 60 × 1000 = 900000 ms, a quarter of an hour.
     */
    const val MIN_INTERVAL_MS = 15 * 60 * 1000L
    const val MIN_DISTANCE_M = 1000f
    private var isListening = false

    /** Listens to the device once the permission is granted; a later call after a grant starts it. */
    fun start() {
        // The flag keeps a second call from registering twice; without the permission, requesting
        // updates throws a SecurityException.
        if (isListening || !LocationPermissions.INSTANCE.hasLocationPermission()) return
        isListening = true
        val manager = AppContext.getContext().getSystemService(LocationManager::class.java)
        // The last known fix is null when the provider has none; the first update then brings the
        // first fix.
        manager.getLastKnownLocation(PROVIDER)?.let { onLocationChanged(it) }
        // Updates come on the main looper, so onLocationChanged runs on the main thread.
        manager.requestLocationUpdates(PROVIDER, MIN_INTERVAL_MS, MIN_DISTANCE_M, this, Looper.getMainLooper())
    }

    override fun onLocationChanged(location: Location) {
        // A missing altitude or accuracy becomes NaN rather than 0, so an unknown altitude is not
        // taken for sea level.
        val altitude = if (location.hasAltitude()) location.altitude else Double.NaN
        val accuracy = if (location.hasAccuracy()) location.accuracy else Float.NaN
        YoModel.locationManager.geoLocationMonitor.locationChange(GeoLocation(location.latitude, location.longitude, altitude, accuracy), false)
    }
}
