package mood

import landscape.LandscapeView

/** How the grandparents feel in the landscape of [view]: [blocked] while they sleep, at night. */
class Mood(private val view: LandscapeView) {
    val blocked: Boolean
        get() = !view.weather.isDayTime()
}
