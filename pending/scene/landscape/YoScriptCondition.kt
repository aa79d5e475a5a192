package scene.landscape

import yo.lib.mp.model.location.climate.SeasonMap

/**
 * Defaults match every season, temperature and hour; cloud list defaults to empty.
 */
data class YoScriptCondition(
    var seasons: List<String> = SeasonMap.SEASONS,
    var clouds: List<String> = emptyList(),
    var temp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE), var waterTemp: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE),
    var hour: IntRange = IntRange(Int.MIN_VALUE, Int.MAX_VALUE), var ignoreSleep: Boolean = false, var ignorePrecip: Boolean = true,
    var ignoreOvercast: Boolean = true)
