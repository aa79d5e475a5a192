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
    /** Days of the landscape's trial that are left. */
    var trialDaysCounter = 0
        set(value) {
            if (field != value) isInvalid = true
            field = value
        }
    var trialTimestamp = 0L
        set(value) {
            if (field != value) isInvalid = true
            field = value
        }
    /** The trial was given for watching an ad. */
    var isRewardedTrial = false
        set(value) {
            if (field != value) isInvalid = true
            field = value
        }
    private val orientationInfos = HashMap<Int, OrientationInfo>()

    /** How the user placed the landscape for an orientation (1 portrait, 2 landscape). */
    fun getOrientationInfo(orientation: Int): OrientationInfo = orientationInfos.getOrPut(orientation) { OrientationInfo() }

    fun invalidateAll() {
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        isInvalid = false
        onChange.dispatch()
    }

    class OrientationInfo {
        /** The user's pan and zoom of the landscape as a matrix (a, b, c, d, tx, ty); null for the default. */
        @JvmField
        var transform: FloatArray? = null
    }

    companion object {
        /** A landscape kept on the device, given by its file or content path. */
        @JvmStatic
        fun isLocal(id: String): Boolean = id.startsWith("file://") || id.startsWith("content://") || id.startsWith("/")
    }
}
