package yo.lib.mp.model.location

/**
 * What is known of the place the device is at: its location and the landscape bound to it.
 */
class GeoLocationInfo {
    var locationId: String? = null
    var landscapeId: String? = null
    /** The geo landscape wins over the landscape of the home location. */
    var landscapeOverridesLocation = false
}
