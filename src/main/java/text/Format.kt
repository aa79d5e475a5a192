package text

/**
 * swapSide example: "leftArm_right" becomes "rightArm_left"; splitting on "left" first keeps the
 * two swaps from undoing each other.
 */
object Format {
    /** Indents every line after the first by one tab, for nesting text in a log. */
    @JvmStatic
    fun format(text: String): String = text.replace("\n", "\n\t")

    /** A single character is a search term in its own right: true when the text has ideographs. */
    @JvmStatic
    fun isValidTerm(text: String): Boolean = text.any { Character.isIdeographic(it.code) }

    /** The name of the other side: every "left" becomes "right" and the other way round. */
    @JvmStatic
    fun swapSide(name: String): String = name.split("left").joinToString("right") { it.replace("right", "left") }

    /** The hash of a name, as display objects keep it. */
    @JvmStatic
    fun hash(name: String): Int = name.hashCode()
}
