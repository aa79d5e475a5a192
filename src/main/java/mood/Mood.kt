package mood

import landscape.LandscapeView

/**
 * How grandpa feels in the landscape of [view]: a [level] from 0 (low) to 1 (high), which good
 * things (rain after a rain dance) raise. A good mood lets him stretch before a scene.
 */
class Mood(private val view: LandscapeView, var level: Float = 0.5f) {
    /** The strength of his mood, 0..1, by which some scenes pace themselves. */
    val intensity: Float
        get() = level

    fun isGood(): Boolean = level >= 0.5f

    fun isPositive(): Boolean = isGood()

    fun isDefined(): Boolean = isGood()

    fun isLow(): Boolean = level < 0.5f

    /** Raises the level by [amount], up to 1. */
    fun increase(amount: Float) {
        level = (level + amount).coerceIn(0f, 1f)
    }
}
