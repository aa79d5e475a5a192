/*
 * Describes one location lookup: either an id resolved through YoModel.locationManager or a
 * latitude/longitude pair, plus flags that LocationInfoLoadTask copies into the server URL. Both
 * constructors run validate, which normalizes the id.
 */
package yo.lib.mp.model.location

import core.Logger
import yo.lib.mp.model.YoModel

class LocationInfoRequest {
    var latitude: Float = Float.NaN
        private set

    var longitude: Float = Float.NaN
        private set
    var isForceUpdate: Boolean = false

    @JvmField
    var clientItem: String? = null

    @JvmField
    var isBackground: Boolean = false

    var id: String? = null

    private var isValid = false

    /**
     * Strips a "gn " prefix only at the start, so "gn 123" becomes "123". "#home" throws, because
     * an id must already be resolved.
     */
    private fun validate() {
        val id = this.id
        if (id != null && id.indexOf("gn ") == 0) {
            this.id = id.substring(3)
        }
        if (this.id == "#home") {
            throw RuntimeException("Unexpected locationId: " + this.id)
        }
        isValid = true
    }

    constructor(abstractId: String) : super() {
        id = YoModel.locationManager.resolveId(abstractId)
        validate()
    }

    constructor(latitude: Float, longitude: Float) : super() {
        this.latitude = latitude
        this.longitude = longitude
        validate()
    }

    /**
     * Both values must be non-NaN; one set value alone does not count.
     */
    fun haveCoordinates(): Boolean {
        return !java.lang.Float.isNaN(latitude) && !java.lang.Float.isNaN(longitude)
    }

    fun requireId(): String {
        return checkNotNull(id)
    }

    /**
     * NaN input is logged and ignored, keeping the previous coordinates.
     */
    fun setCoordinates(latitude: Float, longitude: Float) {
        if (java.lang.Float.isNaN(latitude) || java.lang.Float.isNaN(longitude)) {
            Logger.warning("setCoordinates(), unexpected params, lat=$latitude, lon=$longitude")
            return
        }
        this.latitude = latitude
        this.longitude = longitude
        isValid = true
    }

    /**
     * The id takes precedence. Coordinates are printed if either one is set; otherwise only the
     * validity flag is shown.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        if (id != null) {
            sb.append("id=\"").append(id).append("\"")
        } else if (!latitude.isNaN() || !longitude.isNaN()) {
            sb.append("lat=").append(latitude).append(", lon=").append(longitude)
        } else {
            sb.append("valid=").append(isValid)
        }
        return sb.toString()
    }

    companion object {
        const val AUTO: String = "auto"
    }
}
