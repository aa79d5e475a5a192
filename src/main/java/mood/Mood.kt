package mood

import landscape.LandscapeView

/**
 * How grandpa feels in the landscape of [view]: his [level], 0 (low) to 1 (high), gives his energy
 * and patience and whether he hurries; the outfit he wears for sport is the season's unless one was
 * chosen. [blocked] while the grandparents sleep, at night.
 */
class Mood(private val view: LandscapeView) {
    /** The outfit grandpa wears for sport. */
    enum class MoodType { NAKED, HEADBAND, WINTER_HAT }

    var level = 0.5f

    /** The outfit chosen for the day; null takes the season's. */
    var outfit: MoodType? = null

    val blocked: Boolean
        get() = !view.weather.isDayTime()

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
