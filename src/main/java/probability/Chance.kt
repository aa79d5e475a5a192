package probability

import kotlin.random.Random

/** A yes that comes one time in [odds] + 1. */
class Chance(private val odds: Int, private val random: Random = Random) {
    /**
     * nextInt(odds + 1) gives 0 to odds. For example, odds 3 gives a yes one time in 4 and odds 0
     * always gives a yes. A negative odds throws.
     */
    fun next(): Boolean = random.nextInt(odds + 1) == 0
}
