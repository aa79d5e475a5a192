package core

/** Facings: 1 to the left, 2 to the right. */
object DirectionUtil {
    /** The facing of the sign [sign] of a move on x. */
    fun fromSign(sign: Int): Int = if (sign < 0) 1 else 2
}
