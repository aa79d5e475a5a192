package core

/**
 * The facing of a walker: direction 1 is to the left, 2 to the right.
 */
object StateUtil {
    /** -1 for the left, +1 for the right. */
    fun directionSign(direction: Int): Int = if (direction == 1) -1 else 1

    /**
     * Same as directionSign: any value other than 1, even 0, counts as the right.
     */
    fun getDirectionSign(direction: Int): Int = directionSign(direction)

    /** The sign of [direction], as [directionSign]. */
    fun toSign(direction: Int): Int = directionSign(direction)

    /** The facing, 1 or 2, of a facing or a sign (negative: 1). */
    fun toDirectionIndex(direction: Int): Int = if (direction == 1 || direction < 0) 1 else 2

    /** The direction of a sign: 1 for a negative one, 2 otherwise. */
    fun fromSign(sign: Int): Int = if (sign < 0) 1 else 2

    /**
     * Any facing other than 1, even one outside 1 and 2, gives 1.
     */
    fun opposite(direction: Int): Int = if (direction == 1) 2 else 1
}
