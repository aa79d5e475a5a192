/*
 * Records which parts of one location's info changed, identified by id. LocationInfoCache queues
 * these and hands them to listeners in batches.
 */
package yo.lib.mp.model.location

class LocationInfoDelta(val id: String) {
    @JvmField
    var all = false
    var landscape = false
    var server = false
    val landscapeItems = mutableListOf<ServerLocationInfo.LandscapeItem>()
    var stationInfo = false

    override fun toString(): String {
        var result = "id=" + id
        if (all) {
            result += ", all"
        }
        if (server) {
            result += ", server"
        }
        if (landscape) {
            result += ", landscape"
        }
        if (stationInfo) {
            result += ", stationInfo"
        }
        // Each landscape item gets its own line as shortId/version=version/name.
        if (landscapeItems.size != 0) {
            result += ", landscapeItems...\n"
            for (item in landscapeItems) {
                result += "" + item.shortId + "/version=" + item.version + "/" + item.name + "\n"
            }
        }
        return result
    }
}
