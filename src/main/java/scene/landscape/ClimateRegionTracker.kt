package scene.landscape

import core.DebugFlags
import rs.lib.mp.event.Signal
import yo.lib.mp.model.location.Location

/**
 * Derives a climate region from the current location and signals only when it actually changes.
 */
class ClimateRegionTracker(private val landscape: LandscapeScene) {
    private val regionChanged = Signal<ClimateRegionTracker>()
    private var region: Region = Region.RUSSIA

    private fun onLocationChange(deltaEvent: Location.Delta) {
        // Only a full change, as a switch to another location is, can change the region.
        if (deltaEvent.all) {
            updateRegion()
        }
    }

    private fun setRegion(r: Region) {
        // Setting the same region dispatches nothing.
        if (this.region == r) return
        this.region = r
        regionChanged.dispatch(this)
    }

    private fun updateRegion() {
        // the climate region is taken from the location info
        val i = getLocation().requireInfo()

        val r = when {
            // Russia and Belarus come first, so the debug override only matters for other
            // locations; it also beats the CIS check.
            i.isRussia() || i.isBelarus() -> Region.RUSSIA
            // debug builds may force the region to Russia
            DebugFlags.isDebug && DebugFlags.forcedRegion == "russia" -> Region.RUSSIA
            !i.isEmigrant() -> Region.CIS
            else -> Region.WEST
        }
        setRegion(r)
    }

    fun dispose() {
        // Must remove the same handler registered in start.
        getLocation().onChange.remove(::onLocationChange)
    }

    fun getLocation(): Location {
        return landscape.getContext().getLocation()
    }

    fun getRegion(): Region {
        return region
    }

    fun getRegionChanged(): Signal<ClimateRegionTracker> {
        return regionChanged
    }

    fun start() {
        getLocation().onChange.add(::onLocationChange)
        // Computes the region immediately instead of waiting for the first change event.
        updateRegion()
    }

    enum class Region {
        RUSSIA,
        CIS,
        WEST
    }
}
