/*
 * Gives the minimum search length: 1 if Format.isValidTerm accepts the text, otherwise 2.
 */
package yo.lib.mp.model.location

import text.Format

object LocationSearchUtil {
    fun getMinSearchLength(text: String): Int {
        return if (Format.isValidTerm(text)) {
            1
        } else 2

    }

    private const val MIN_SEARCH_LENGTH = 2

}
