package mood

import landscape.LandscapeView

/**
 * How a grandparent feels in the village of [view]: how strongly, 0 to 1 ([getIntensity]), and
 * the weather he feels, rain or snow falling at the view's location; [blocked] while they sleep, at night.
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
}
