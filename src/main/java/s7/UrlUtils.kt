package s7

/**
 * Reads and removes parameters of a url's query; values are taken as they are written.
 */
object UrlUtils {
    /** The parameter's value; "" for a bare flag, null when absent. */
    @JvmStatic
    fun getParameter(url: String, name: String): String? {
        for (part in query(url)) {
            val key = part.substringBefore('=')
            // With no "=", the value is "". Otherwise everything after the first "=" is the value,
            // so "a=b=c" gives "b=c" for a. The first match wins.
            if (key == name) return part.substringAfter('=', "")
        }
        return null
    }

    @JvmStatic
    fun removeParameter(url: String, name: String): String {
        val start = url.indexOf('?')
        if (start == -1) return url
        val rest = query(url).filter { it.substringBefore('=') != name }
        // A query left with no parameters loses its "?" too. For example, removing a from
        // "x?a=1&b=2" gives "x?b=2".
        return url.substring(0, start) + if (rest.isEmpty()) "" else rest.joinToString("&", "?")
    }

    private fun query(url: String): List<String> {
        val start = url.indexOf('?')
        // Empty parts from "&&" or a trailing "&" are dropped, so removeParameter drops them as
        // well.
        return if (start == -1) emptyList() else url.substring(start + 1).split('&').filter { it.isNotEmpty() }
    }
}
