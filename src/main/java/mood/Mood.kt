package mood

import landscape.LandscapeView

/**
 * How a grandparent feels in the village of [view]: how strongly, 0 to 1 ([getIntensity]); the
 * weather he feels, rain or snow falling at the view's location; his [level], 0 (low) to 1 (high),
 * which gives his energy and patience and whether he hurries, and which good things (rain after a
 * rain dance) raise; the outfit he wears for sport, the season's unless one was chosen. [blocked]
 * while the grandparents sleep, at night.
 */
class Mood(val view: LandscapeView, private val strength: Float = Float.NaN) {
    /** The outfit grandpa wears for sport. */
    enum class MoodType { NAKED, HEADBAND, WINTER_HAT }

    /**
     * The level starts at 0.5, which counts as active and not low.
     */
    var level = 0.5f

    /** The outfit chosen for the day; null takes the season's. */
    var outfit: MoodType? = null

    /** The strength of his mood, 0..1, by which some scenes pace themselves: the level unless given. */
    val intensity: Float
        get() = if (strength.isNaN()) level else strength

    /**
     * The property intensity already has the JVM getter getIntensity(), so this function goes by
     * another JVM name.
     */
    @JvmName("intensityOf")
    fun getIntensity(): Float = intensity

    /**
     * Null when any step is missing, which means neither rain nor snow.
     */
    private val precipitation: String?
        get() = view.context.findLocation()?.weather?.current?.weather?.sky?.precipitation?.mode

    val isRaining: Boolean
        get() = precipitation == "rain"

    val isSnowing: Boolean
        get() = precipitation == "snow"

    /**
     * Blocked whenever it is not day time at the view.
     */
    val blocked: Boolean
        get() = !view.weather.isDayTime()

    /** Calm: not in a high mood. */
    val isCalm: Boolean
        get() = level < 0.75f

    /** His temper, 0 (eager), 1 (slow) or 2 (between): how often he rests at his work. */
    val kind: Int
        get() = if (level >= 0.75f) 0 else if (level < 0.25f) 1 else 2

    @JvmName("levelOf")
    fun level(): Float = level

    /** The mood level as the scenes that pace themselves by it read it. */
    fun rainLevel(): Float = level

    /**
     * isHappy, isRainy, isGood, isPositive and isDefined all give this same answer; isLow is its
     * exact opposite.
     */
    fun isActive(): Boolean = level >= 0.5f

    fun isHappy(): Boolean = isActive()

    fun isRainy(): Boolean = isActive()

    fun isGood(): Boolean = isActive()

    fun isPositive(): Boolean = isActive()

    fun isDefined(): Boolean = isActive()

    fun isLow(): Boolean = level < 0.5f

    /** Raises the level by [amount], up to 1. */
    fun increase(amount: Float) {
        // The level is also clamped at 0, so a negative amount lowers it down to 0 at most.
        level = (level + amount).coerceIn(0f, 1f)
    }

    fun getEnergy(): Float = level

    /** The more energy, the less patience. */
    fun getPatience(): Float = 1f - level

    /**
     * 0.8 is above the calm limit of 0.75, so a hurrying grandpa is never calm.
     */
    fun isInHurry(): Boolean = level > 0.8f

    /** In a good mood he stretches (or would have a smoke) once out of the door. */
    fun isCarrying(): Boolean = level >= 0.5f

    fun wantsToSmoke(): Boolean = isCarrying()

    /**
     * A chosen outfit wins over the season. Seasons other than winter and summer give the
     * headband.
     */
    fun getType(): MoodType = outfit ?: when (view.weather.day.getSeasonId()) {
        "winter" -> MoodType.WINTER_HAT
        "summer" -> MoodType.NAKED
        else -> MoodType.HEADBAND
    }
}
