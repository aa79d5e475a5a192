package util

import core.FloatRange
import kotlin.random.Random

object RandomUtils {
    /** A value from the range's min towards its max. */
    fun randomInRange(range: FloatRange): Float = range.min + Random.nextFloat() * (range.max - range.min)

    /**
     * An empty array or list throws, since nextInt needs a positive bound.
     */
    fun <T> randomElement(items: Array<T>): T = items[Random.nextInt(items.size)]

    fun <T> randomElement(items: List<T>): T = items[Random.nextInt(items.size)]

    /** A value within half the spread of the centre. */
    fun randomSpread(center: Float, spread: Float): Float = center + (Random.nextFloat() - 0.5f) * spread
}
