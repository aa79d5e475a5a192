package yo.lib.mp.model.options

/**
 * Options node "userWeather": The weather the user reported.
 */
object UserWeatherOptions : OptionsNode("userWeather")
