package yo.lib.mp.model.landscape

import core.AppEnvironment
import i18n.translate
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.SimpleSignal
import rs.lib.mp.file.FileLoaders
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.ThreadSwitchTask

/**
 * What the app knows of one landscape: its id, its manifest, where its files are and what the
 * landscape server says of it. Changes are announced through [onChange] by [apply].
 */
class LandscapeInfo(val id: String) {
    var manifest = LandscapeManifest()
    /**
     * A new view info on each read, wrapping whatever default view the manifest has now.
     */
    val defaultView: LandscapeViewInfo
        get() = LandscapeViewInfo(manifest.defaultView)
    var serverInfo: ServerLandscapeInfo? = null
    /** The folder of the landscape's files, e.g. "landscape/village" in the assets. */
    var localPath: String? = null
    val onChange = SimpleSignal()
    /**
     * Set by the setters below only when a value really changes; cleared by apply.
     */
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
    /** What the landscape's scenes keep of their own, e.g. when the snowman was built. */
    var customJson: JsonObject? = null
        set(value) {
            if (field != value) isInvalid = true
            field = value
        }
    private val orientationInfos = HashMap<Int, OrientationInfo>()

    /** The landscape's views, the default view first. */
    val views: List<LandscapeViewInfo>
        get() = manifest.views.map { LandscapeViewInfo(it) }

    /**
     * Makes this info, kept on another thread, a copy of the app's main info of the landscape, read
     * on the main thread. A native landscape the app doesn't know yet is first read from its
     * description in the assets; the task fails when there is no main info.
     */
    fun syncToMainInfo(): Task = ThreadSwitchTask(AppEnvironment.threadController, object : TaskBuilder {
        override fun build(): Task = MainInfoSyncTask(this@LandscapeInfo)
    })

    /** How the user placed the landscape for an orientation (1 portrait, 2 landscape). */
    fun getOrientationInfo(orientation: Int): OrientationInfo = orientationInfos.getOrPut(orientation) { OrientationInfo() }

    /**
     * Makes the next apply dispatch even when no field changed.
     */
    fun invalidateAll() {
        isInvalid = true
    }

    /**
     * Any number of changes since the last apply give one dispatch; with no change nothing is
     * dispatched.
     */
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

    private class MainInfoSyncTask(private val info: LandscapeInfo) : CompositeTask() {
        override fun doInit() {
            // The description is loaded only for a native id that isn't in the collection yet;
            // both steps are successive, so its info is put there before the copy step looks for
            // it.
            if (LandscapeInfoCollection.getOrNull(info.id) == null && NativeLandscapeIds.isNative(info.id)) {
                val shortId = NativeLandscapeIds.findShortId(NativeLandscapeIds.oldIdToNewId(info.id))
                val load = FileLoaders.createTextLoadTask("assets://landscape/$shortId/$DESCRIPTION_FILE")
                // A missing description is no error here; the next step then fails with
                // "loadError".
                load.isNoFileOk = true
                load.onFinishCallbackFun = { load.text?.let { LandscapeInfoCollection.put(NativeLandscapeDescription(it).createInfo()) } }
                add(load, false, "successive")
            }
            add(object : Task() {
                override fun doStart() {
                    val main = LandscapeInfoCollection.getOrNull(info.id)
                        ?: return errorFinish(RsError("loadError", translate("Error"), "no landscape info, id=${info.id}"))
                    // The main info's manifest is shared, not copied.
                    info.manifest = main.manifest
                    info.localPath = main.localPath
                    info.serverInfo = main.serverInfo
                    done()
                }
            }, false, "successive")
        }
    }

    companion object {
        /** The description of a native landscape, in its folder of the assets. */
        const val DESCRIPTION_FILE = "landscape.json"

        /** A landscape kept on the device, given by its file or content path. */
        @JvmStatic
        fun isLocal(id: String): Boolean = id.startsWith("file://") || id.startsWith("content://") || id.startsWith("/")
    }
}
