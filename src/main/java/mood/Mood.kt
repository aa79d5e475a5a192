package mood

import landscape.LandscapeView

/**
 * How a grandparent feels in the village of [view]: how strongly, 0 to 1 ([getIntensity]), the
 * weather he feels, rain or snow falling at the view's location, and his [level], 1 in the day and 0 at
 * night: [blocked] while they sleep, in a good mood ([isActive]) from level 0.5 on.
 */
class Mood(val view: LandscapeView, val intensity: Float = 0f) {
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

    fun level(): Float = if (view.weather.isDayTime()) 1f else 0f

    /** The mood level as the scenes that pace themselves by it read it. */
    fun rainLevel(): Float = level()

    fun isActive(): Boolean = level() >= 0.5f

    fun isHappy(): Boolean = isActive()

    fun isRainy(): Boolean = isActive()
}
