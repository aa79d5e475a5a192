package util

import kotlin.random.Random

/**
 * Picks one of its values at random, each as often as its weight.
 */
class WeightedPicker<T>(private val items: Array<Pair<Float, T>>, private val random: Random = Random) {
    constructor(vararg items: Pair<Float, T>) : this(arrayOf(*items))

    fun choose(): T = pick()

    fun pick(): T {
        // Draws r in [0, total); the first item whose running sum of weights passes r wins.
        var r = random.nextFloat() * items.sumOf { it.first.toDouble() }.toFloat()
        for ((weight, value) in items) {
            r -= weight
            if (r < 0f) return value
        }
        return items.last().second
    }
}
