package app.stations

/**
 * A row of the provider list: the provider, whether it is the selected one, and its weather once
 * loaded.
 */
class ProviderListItem(val providerId: String, val name: String, val subtitle: String?) {
    var isSelected = false
    var weatherItem: WeatherItem? = null

    /**
     * weatherItem is printed by its own toString, or as null before it is loaded.
     */
    override fun toString(): String = "$providerId, selected=$isSelected, weather=$weatherItem"
}
