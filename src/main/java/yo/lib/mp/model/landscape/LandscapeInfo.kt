package yo.lib.mp.model.landscape

import rs.lib.mp.event.SimpleSignal

/**
 * What the app knows of one landscape: its id, its manifest, where its files are and what the
 * landscape server says of it. Changes are announced through [onChange] by [apply].
 */
class LandscapeInfo(val id: String) {
    var manifest = LandscapeManifest()
    val defaultView: LandscapeViewInfo
        get() = LandscapeViewInfo(manifest.defaultView)
    var serverInfo: ServerLandscapeInfo? = null
    /** The folder of the landscape's files, e.g. "landscape/village" in the assets. */
    var localPath: String? = null
    val onChange = SimpleSignal()
    private var isInvalid = false

    fun invalidateAll() {
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch()
    }
}
