/*
 * Builds the GET URL for the location autocomplete script on a caller-given server. The URL
 * carries the query, the response limit and optional parameters, and always ends with a JSON
 * output format. The build version is read once, when the object is first used; the client id is
 * read from GeneralSettings on every call.
 */
package yo.lib.mp.model.server

import java.net.URLEncoder
import platform.MpSystem
import text.Format
import yo.lib.mp.model.options.GeneralSettings

object LocationServer {
    private val build: String = MpSystem.getBuildVersion()

    /**
     * Geo suggestion search.
     * @param maxResponseCount returned choices max count.
     * @param citem an identifier how to identify a caller script
     */
    @JvmStatic
    fun composeLocationSearchUrl(serverUrl: String, query: String, lang: String?, maxResponseCount: Int, citem: String): String {
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        // A value of -1 means the min_term_length parameter is left out. A query for which
        // Format.isValidTerm returns true sends 1.
        val minTermLength = if (Format.isValidTerm(query)) 1 else -1
        val sb = StringBuilder()
        sb.append(serverUrl)
        sb.append("/cgi-bin/location_suggestion_search/index.pl/autocomplete")
        sb.append("?term=")
        sb.append(encodedQuery)
        // limit the number of choices
        sb.append("&max_response_count=")
        sb.append(maxResponseCount)

        if (minTermLength != -1) {
            sb.append("&min_term_length=")
            sb.append(minTermLength)
        }

        if (lang != null) {
            sb.append("&lang=")
            sb.append(lang)
        }

        // Empty build, citem and client id values are each skipped, so no empty parameter is ever
        // sent. For example, with query "new york", limit 5, lang null, citem "app" and empty
        // build and cid, the result is serverUrl + path +
        // "?term=new+york&max_response_count=5&citem=app&output=json&format=2". A valid term also
        // adds "&min_term_length=1" after the limit.
        if (build != "") {
            sb.append("&build=")
            sb.append(build)
        }

        if (citem != "") {
            sb.append("&citem=")
            sb.append(citem)
        }
        val format = "json"
        sb.append("&output=").append(format).append("&format=2")
        val cid = GeneralSettings.clientId
        if (cid != "") {
            sb.append("&cid=").append(cid)
        }
        return sb.toString()
    }
}
