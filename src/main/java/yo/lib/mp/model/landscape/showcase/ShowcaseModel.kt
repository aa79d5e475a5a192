package yo.lib.mp.model.landscape.showcase

import core.AppEnvironment
import rs.lib.mp.json.JsonUtil

/**
 * The showcase the app shows: the server's last showcase and when its version was last checked.
 */
class ShowcaseModel {
    var serverModel = ServerShowcaseModel(null, emptyList())
        private set
    /** The server's text of [serverModel], kept to be saved. */
    var serverJson: String? = null
        private set
    var isLoaded = false
        private set
    var versionCheckTimestamp = 0L

    /** True when the version was checked longer ago than [VERSION_CHECK_INTERVAL_MS]. */
    val isVersionCheckTimedOut: Boolean
        get() = AppEnvironment.currentTimeMs() - versionCheckTimestamp > VERSION_CHECK_INTERVAL_MS

    fun updateWithServerJson(json: String, serverModel: ServerShowcaseModel) {
        serverJson = json
        this.serverModel = serverModel
        isLoaded = true
    }

    fun clear() {
        serverModel = ServerShowcaseModel(null, emptyList())
        serverJson = null
        isLoaded = false
        // With the timestamp back at 0 the version check is due again.
        versionCheckTimestamp = 0L
    }

    internal fun read(json: String, versionCheckTimestamp: Long) {
        updateWithServerJson(json, ServerShowcaseModel.fromJson(JsonUtil.parse(json)))
        this.versionCheckTimestamp = versionCheckTimestamp
    }

    companion object {
        /**
         * 24 hours: 24 × 3600 × 1000 = 86,400,000 ms.
         */
        const val VERSION_CHECK_INTERVAL_MS = 24 * 3600 * 1000L
    }
}
