package yo.lib.mp.model.location

import core.AppEnvironment
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.location.weather.LocationWeather

/**
 * A location as a part of the app shows it: the id selected for it (a location id or "#home"), its
 * info and its weather. [clientItem] names the part in the weather requests.
 */
class Location(val locationManager: LocationManager, val clientItem: String?) {
    val threadController: ThreadController = AppEnvironment.threadController
    val onChange = Signal<Delta>()
    private var pendingDelta: Delta? = null
    /** The selected id, as selected. */
    var mainId: String? = null
        private set
    val weather = LocationWeather(this)

    val id: String?
        get() = mainId

    /** The location id that the selected id stands for now. */
    val mainResolvedId: String?
        get() = mainId?.let { locationManager.resolveId(it) }

    val mainInfo: LocationInfo?
        get() = LocationInfoCache.getOrNull(mainResolvedId)

    val info: LocationInfo?
        get() = mainInfo

    val name: String?
        get() = info?.name

    /** The home that follows the device is selected. */
    val isMainGeoLocation: Boolean
        get() = mainId == LocationManager.HOME && locationManager.isHomeGeoLocated

    /**
     * Made on first use and kept until apply dispatches it.
     */
    val delta: Delta
        get() = pendingDelta ?: Delta().also { pendingDelta = it }

    /**
     * Throws IllegalStateException when the resolved id has no cached info.
     */
    fun requireInfo(): LocationInfo = checkNotNull(info) { "info missing, id=$mainId" }

    fun select(id: String?) {
        threadController.checkThread()
        // Selecting the same id again changes and dispatches nothing.
        if (mainId == id) return
        mainId = id
        delta.all = true
        // Weather is told only of a real id; selecting null still dispatches a full change.
        if (id != null) weather.locationChange()
        apply()
    }

    fun apply() {
        // With no change pending, nothing is dispatched.
        val delta = pendingDelta ?: return
        pendingDelta = null
        onChange.dispatch(delta)
    }

    fun dispose() {
        weather.dispose()
    }

    class Delta {
        var all = false
    }
}
