package text

object Format {
    /** Indents every line after the first by one tab, for nesting text in a log. */
    @JvmStatic
    fun format(text: String): String = text.replace("\n", "\n\t")
}
