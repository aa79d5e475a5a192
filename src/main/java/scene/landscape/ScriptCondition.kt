package scene.landscape

import landscape.LandscapeView
import mood.Mood
import time.TimeUtil as HourUtil
import yo.lib.mp.model.location.climate.SeasonMap

/**
 * Defaults match every season, temperature and hour; cloud list defaults to empty.
 */
data class ScriptCondition(
    var seasons: List<String> = SeasonMap.SEASONS,
    var clouds: List<String> = emptyList(),
    var temp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE), var waterTemp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    var hour: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE), var ignoreSleep: Boolean = false, var ignorePrecip: Boolean = true,
    var ignoreOvercast: Boolean = true) {
    /** The form the registry is written in: bit i of [defaults] leaves argument i at its default. */
    constructor(
        seasons: List<String>?, clouds: List<String>?, temp: IntRange?, waterTemp: IntRange?, hour: IntRange?,
        ignoreSleep: Boolean, ignorePrecip: Boolean, ignoreOvercast: Boolean, defaults: Int, @Suppress("UNUSED_PARAMETER") marker: Any?,
    ) : this() {
        // Each cleared bit takes its argument, and a null argument then throws. For example,
        // defaults = 3 keeps the default seasons and clouds and takes everything else from the
        // arguments.
        if (defaults and 1 == 0) this.seasons = seasons!!
        if (defaults and 2 == 0) this.clouds = clouds!!
        if (defaults and 4 == 0) this.temp = temp!!
        if (defaults and 8 == 0) this.waterTemp = waterTemp!!
        if (defaults and 16 == 0) this.hour = hour!!
        if (defaults and 32 == 0) this.ignoreSleep = ignoreSleep
        if (defaults and 64 == 0) this.ignorePrecip = ignorePrecip
        if (defaults and 128 == 0) this.ignoreOvercast = ignoreOvercast
    }

    /**
     * True when the condition holds in [landscape] now: the season, the clouds, the temperatures,
     * the location's hour, and unless ignored, [weatherChecker]'s sleep, the precipitation and an
     * overcast sky. Checks run in order and the first failure returns false.
     */
    fun allows(landscape: LandscapeView, weatherChecker: Mood): Boolean {
        val t = landscape.context.getLocation().weather.current.weather
        // A location without info is read in GMT.
        val hour = HourUtil.hourOfDay(HourUtil.getLocalTime(landscape.context.getLocation().info?.timeZone ?: 0f))
        val weatherSky = t.sky
        val cloudIndex = weatherSky.clouds
        val weatherPrecipitation = weatherSky.precipitation

        // When the water swimming temperature is provided it is checked against the water range;
        // otherwise the air temperature is checked against that range as well.
        val expT = if (t.water.swimmingTemperature.isProvided) t.water.swimmingTemperature else t.temperature

        // season
        if (seasons.contains(landscape.weather.day.getSeasonId())) {
        } else return false

        // clouds index
        if (clouds.isEmpty() || clouds.contains(cloudIndex)) {
        } else return false

        // temperature
        if (!t.temperature.isProvided || temp.contains(t.temperature.value.toInt())) {
        } else return false
        // Without a water temperature, the air temperature must also fit the water range.
        if (!expT.isProvided || waterTemp.contains(expT.value.toInt())) {
        } else return false

        // time of a day
        val range = this.hour
        // Both ends of the hour range are inclusive, so a range of 8..20 accepts hours 8 and 20.
        if (hour <= range.last) {
        } else return false
        if (range.first <= hour) {
        } else return false

        // Unless the entry sets ignoreSleep, a blocked Mood rejects the state.
        if (!ignoreSleep) {
            if (!weatherChecker.blocked) {
            } else return false
        }

        if (!ignorePrecip) {
            // Any precipitation rejects the state.
            if (!weatherPrecipitation.have()) {
            } else return false
        }

        if (!ignoreOvercast) {
            // This is the same sky value as cloudIndex.
            if (weatherSky.clouds != "overcast") {
            } else return false
        }

        return true
    }
}
