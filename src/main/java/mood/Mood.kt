package mood

import landscape.LandscapeView

/**
 * How grandpa feels in the village of [view]: his [level], 1 in the day and 0 at night. He is in a
 * good mood ([isActive]) from level 0.5 on.
 */
class Mood(val view: LandscapeView) {
    fun level(): Float = if (view.weather.isDayTime()) 1f else 0f

    /** The mood level as the scenes that pace themselves by it read it. */
    fun rainLevel(): Float = level()

    fun isActive(): Boolean = level() >= 0.5f

    fun isHappy(): Boolean = isActive()

    fun isRainy(): Boolean = isActive()
}
