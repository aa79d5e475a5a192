package mood

import landscape.LandscapeView

/**
 * How a grandparent feels in the village of [view]: how strongly, 0 to 1 ([getIntensity]); the
 * weather he feels, rain or snow falling at the view's location; his [level], 0 (low) to 1 (high),
 * which gives his energy and patience and whether he hurries; the outfit he wears for sport, the
 * season's unless one was chosen. [blocked] while the grandparents sleep, at night.
 */
class Mood(val view: LandscapeView, val intensity: Float = 0f) {
    /** The outfit grandpa wears for sport. */
    enum class MoodType { NAKED, HEADBAND, WINTER_HAT }

    var level = 0.5f

    /** The outfit chosen for the day; null takes the season's. */
    var outfit: MoodType? = null

    @JvmName("intensityOf")
    fun getIntensity(): Float = intensity

    private val precipitation: String?
        get() = view.context.findLocation()?.weather?.current?.weather?.sky?.precipitation?.mode

    val isRaining: Boolean
        get() = precipitation == "rain"

    val isSnowing: Boolean
        get() = precipitation == "snow"

    val blocked: Boolean
        get() = !view.weather.isDayTime()

    @JvmName("levelOf")
    fun level(): Float = level

    /** The mood level as the scenes that pace themselves by it read it. */
    fun rainLevel(): Float = level

    fun isActive(): Boolean = level >= 0.5f

    fun isHappy(): Boolean = isActive()

    fun isRainy(): Boolean = isActive()

    fun getEnergy(): Float = level

    /** The more energy, the less patience. */
    fun getPatience(): Float = 1f - level

    fun isInHurry(): Boolean = level > 0.8f

    /** In a good mood he stretches (or would have a smoke) once out of the door. */
    fun isCarrying(): Boolean = level >= 0.5f

    fun wantsToSmoke(): Boolean = isCarrying()

    fun getType(): MoodType = outfit ?: when (view.weather.day.getSeasonId()) {
        "winter" -> MoodType.WINTER_HAT
        "summer" -> MoodType.NAKED
        else -> MoodType.HEADBAND
    }
}
