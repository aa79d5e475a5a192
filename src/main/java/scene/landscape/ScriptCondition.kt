package scene.landscape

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
        if (defaults and 1 == 0) this.seasons = seasons!!
        if (defaults and 2 == 0) this.clouds = clouds!!
        if (defaults and 4 == 0) this.temp = temp!!
        if (defaults and 8 == 0) this.waterTemp = waterTemp!!
        if (defaults and 16 == 0) this.hour = hour!!
        if (defaults and 32 == 0) this.ignoreSleep = ignoreSleep
        if (defaults and 64 == 0) this.ignorePrecip = ignorePrecip
        if (defaults and 128 == 0) this.ignoreOvercast = ignoreOvercast
    }
}
