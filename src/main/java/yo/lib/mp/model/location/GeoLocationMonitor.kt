package yo.lib.mp.model.location

import core.AppEnvironment
import core.Logger
import d7.GeoLocation
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil

/**
 * Follows where the device is: the location of each fix is found while geo location is on, a fix
 * whose location is known becomes the geo location, and the locations visited are remembered, the
 * latest first.
 */
class GeoLocationMonitor(private val locationManager: LocationManager) {
    val visitedIds = ArrayList<String>()
    /** Finds the location of a fix; the host sets the one of its platform. */
    var infoDownloader: GeoLocationInfoDownloader? = null

    /** A fix of the device; its location is looked up while geo location is on. */
    fun locationChange(location: GeoLocation, manual: Boolean) {
        AppEnvironment.threadController.checkThread()
        if (TRACE) Logger.info("GeoLocationMonitor.locationChange(), $location, geoLocationEnabled=${locationManager.isGeoLocationEnabled}")
        // Fixes that come while geo location is off are dropped, not queued.
        if (!locationManager.isGeoLocationEnabled) return
        infoDownloader?.download(location, manual)
    }

    fun locationInfoKnown(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, info: LocationInfo) {
        AppEnvironment.threadController.checkThread()
        if (TRACE) Logger.info("GeoLocationMonitor.locationInfoKnown(), ($latitude, $longitude), alt=$altitude, accuracy=$accuracy, id=${info.id}")
        val geoInfo = locationManager.geoLocationInfo
        // Compared before locationId is set, since after that the ids would always match.
        val isHomeChange = locationManager.isHomeGeoLocated && geoInfo.locationId != info.id
        geoInfo.locationId = info.id
        // The geo info dispatches its change before the manager applies below.
        geoInfo.apply()
        // Each id is kept once, the latest first, at most 20: a revisited id moves to the front
        // and the oldest drops off.
        visitedIds.remove(info.id)
        visitedIds.add(0, info.id)
        while (visitedIds.size > MAX_VISITED_COUNT) visitedIds.removeAt(visitedIds.size - 1)
        if (isHomeChange) locationManager.requestDelta().home = true
        locationManager.repository.scheduleWriteJson()
        locationManager.apply()
    }

    fun readVisitedJson(json: JsonArray?) {
        visitedIds.clear()
        json?.mapNotNullTo(visitedIds) { JsonUtil.getString(it, "id") }
    }

    fun writeVisitedJson(list: MutableList<JsonElement>) {
        visitedIds.forEach { list.add(JsonObject(mapOf("id" to JsonPrimitive(it)))) }
    }

    companion object {
        @JvmField
        var TRACE = false
        const val MAX_VISITED_COUNT = 20
    }
}
