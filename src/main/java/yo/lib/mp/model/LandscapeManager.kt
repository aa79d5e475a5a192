package yo.lib.mp.model

import core.AppEnvironment
import java.util.HashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import common.FeatureFlags
import rs.lib.mp.event.SimpleSignal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.ValidateAction
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.location.LocationInfoCache

/**
 * Manages global options related to landscapes.
 */
class LandscapeManager {
    /**
     * Dispatched by setDefaultLandscapeId after a real change only; setting the same id again
     * raises nothing.
     */
    val onChange = SimpleSignal()
    var randomController = RandomLandscapeController(this)

    private var isStarted: Boolean = false
    private var isInvalidatePending: Boolean = false
    /**
     * Coalesces repeated invalidate() calls into one deferred validate(), so several option
     * changes produce a single save.
     */
    private val validateAction = ValidateAction({ validate() }, "LandscapeManager")
    
    private var _defaultLandscapeId: String? = null
    /**
     * Falls back to the village landscape while no default has been read or set, so callers never
     * receive null.
     */
    val defaultLandscapeId: String
        get() = (_defaultLandscapeId ?: NativeLandscapeIds.ID_LANDSCAPE_VILLAGE)
    

    private fun save() {
        val json = HashMap<String, JsonElement>()
        writeJson(json)
        val s = JsonUtil.stringify(JsonObject(json))
        LandscapeRepository.WriteOptionsJsonTask(s).start()
    }

    internal fun validate() {
        save()
    }

    fun apply() {
        // Runs a pending validate() now instead of waiting, so options are written before the
        // caller proceeds.
        validateAction.validate()
    }


    /**
     * Find out landscape id for a location including cases when location does not have landscape id assigned.
     * Landscape id "#global" maps to the default landscape.
     */
    fun findLandscapeIdForLocationId(locationId: String): String {
        // Reads location and geo state that belong to the model thread; calling from another
        // thread fails the check.
        AppEnvironment.threadController.checkThread()
        val locationManager = YoModel.locationManager
        val cityId = locationManager.resolveCityIdOrNull(locationId)
        val locationInfo = LocationInfoCache.getOrNull(cityId)
        // Without cached info for the city there is no binding to consult, so the default is
        // returned even for "#home".
        if (locationInfo == null) return defaultLandscapeId
        // pick based on a location landscape binding
        var landscapeId = locationInfo.findLandscapeId()
        // pick based on geo location landscape binding
        var geoLandscapeId: String? = null
        val geoLocationInfo = locationManager.geoLocationInfo
        if (geoLocationInfo != null) geoLandscapeId = geoLocationInfo.landscapeId
        // pick global default
        val isHomeLocation = "#home" == locationId && locationManager.isGeoLocationEnabled
        // "#global" means the location defers to the default landscape, which the geo binding may
        // then replace.
        val isConfiguredToUseDefaultLandscapes = "#global" == landscapeId
        if (isConfiguredToUseDefaultLandscapes) {
            landscapeId = defaultLandscapeId
            if (locationManager.isGeoLocationEnabled) {
                // The geo landscape replaces the default only when the geo location resolves to
                // this same city.
                if (geoLandscapeId != null && cityId == locationManager.resolveCityIdOrNull(geoLocationInfo.locationId)) {
                    landscapeId = geoLandscapeId
                }
            }
        }

        if (isHomeLocation) {
            // applies to home location only
            if (FeatureFlags.isGeoLandscapeForced()) return geoLandscapeId ?: defaultLandscapeId
            if (geoLandscapeId != null) {
                // For home, the geo landscape wins when it overrides locations, when the location
                // has no binding, or when it deferred to "#global".
                if (geoLocationInfo.landscapeOverridesLocation || landscapeId == null || isConfiguredToUseDefaultLandscapes) {
                    landscapeId = geoLandscapeId
                }
            }
        }

        return landscapeId ?: defaultLandscapeId
    }
    

    fun getSelectedLandscapeId(): String {
        return findLandscapeIdForLocationId(YoModel.locationManager.selectedId)
    }

    /**
     * Binds the landscape to the selected location, to its city's info as
     * [findLandscapeIdForLocationId] reads it; the info tells of the change, and is saved. While
     * the selected location has no info, nothing is kept.
     */
    fun selectLandscape(landscapeId: String) {
        val locationManager = YoModel.locationManager
        val info = LocationInfoCache.getOrNull(locationManager.resolveCityIdOrNull(locationManager.selectedId)) ?: return
        info.landscapeId = landscapeId
        info.apply()
    }
    
    
    fun invalidate() {
        // Before start() the request is only remembered; start() replays it so a change made
        // during setup is still saved.
        if (!isStarted) {
            isInvalidatePending = true
            return
        }
        validateAction.invalidate()
    }


    /**
     * Restores landscape configuration from the persistent configuration.
     */
    fun readJson() {
        val json = YoModel.landscapeRepo.getOptionsJson()
        // A missing "defaultId" leaves the field null, so defaultLandscapeId falls back to the
        // village id.
        _defaultLandscapeId = JsonUtil.findString(json, "defaultId")
        randomController.readJson()
    }

    /**
     * Resolves abstract landscape id in terms of option id (like "#random") to actual landscape id.
     */
    fun resolveLandscapeId(abstractLandscapeId: String): String {
        AppEnvironment.threadController.checkThread()
        // "#random" is swapped for the random controller's current pick; any other id passes
        // through unchanged.
        return if (abstractLandscapeId == "#random") {
            randomController.currentId
        }else {
            abstractLandscapeId
        }
    }

    fun resolveLandscapeIdForLocationId(locationId: String): String {
        AppEnvironment.threadController.checkThread()
        return resolveLandscapeId(findLandscapeIdForLocationId(locationId))
    }

    fun resolveLandscapeIdOrNull(abstractLandscapeId: String?): String? {
        AppEnvironment.threadController.checkThread()
        if (abstractLandscapeId == null) return null
        return resolveLandscapeId(abstractLandscapeId)
    }

    fun resolveSelectedLandscapeId(): String {
        return resolveLandscapeId(getSelectedLandscapeId())
    }
    
    fun setDefaultLandscapeId(value: String) {
        if (_defaultLandscapeId == value) return
        _defaultLandscapeId = value
        invalidate()
        onChange.dispatch()
    }

    fun start() {
        // Set first so the replayed invalidate() below reaches validateAction instead of being
        // deferred again.
        isStarted = true
        AppEnvironment.threadController.checkThread()
        randomController.start()
        if (isInvalidatePending) invalidate()
    }

    fun writeJson(map: HashMap<String, JsonElement>) {
        // A null id passes to putString unchanged, so an unset default stays unset after the next
        // read.
        JsonUtil.putString(map, "defaultId", _defaultLandscapeId)
        randomController.writeJson(map)
    }    

}
