package yo.lib.mp.model.weather.part

/**
 * A link to the weather provider's page, shown with the weather it gave.
 */
class WeatherLink {
    /**
     * Either part may be null. When both are null there is no link.
     */
    var url: String? = null
    var text: String? = null
}
