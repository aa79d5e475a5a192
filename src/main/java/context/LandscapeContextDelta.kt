package context

/**
 * What changed in a landscape context: its light and colours, the day (season, day and night), the
 * weather, or anything else.
 */
data class LandscapeContextDelta(
    val colorChanged: Boolean = false,
    val dayChanged: Boolean = false,
    val weatherChanged: Boolean = false,
    val changed: Boolean = false,
)
