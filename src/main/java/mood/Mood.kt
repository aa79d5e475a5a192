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

    /** Calm: not in a high mood. */
    val isCalm: Boolean
        get() = level < 0.75f

    /** His temper, 0 (eager), 1 (slow) or 2 (between): how often he rests at his work. */
    val kind: Int
        get() = if (level >= 0.75f) 0 else if (level < 0.25f) 1 else 2

    fun isGood(): Boolean = level >= 0.5f

    fun isPositive(): Boolean = isGood()

    fun isDefined(): Boolean = isGood()

    fun isLow(): Boolean = level < 0.5f

    /** Raises the level by [amount], up to 1. */
    fun increase(amount: Float) {
        level = (level + amount).coerceIn(0f, 1f)
    }
}
