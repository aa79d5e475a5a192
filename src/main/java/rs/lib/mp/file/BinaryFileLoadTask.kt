package rs.lib.mp.file

import core.AppEnvironment
import i18n.translate
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask

/**
 * Reads the bytes at a [FileLoaders] path in the background; a missing file is an error.
 */
class BinaryFileLoadTask(val path: String) : CoroutineTask(AppEnvironment.coroutineScope) {
    private var bytes: ByteArray? = null

    fun getBytes(): ByteArray? = bytes

    override fun doRun() {
        try {
            bytes = FileLoaders.readBytes(path)
            // A missing file gets the id "fileNotFound" and other failures get "loadError", so
            // callers can tell them apart by id.
            if (bytes == null) errorFinish(RsError("fileNotFound", translate("Error"), "path=$path"))
        } catch (e: Exception) {
            // Any exception, from reading or from a zip, finishes the task with an error instead
            // of propagating.
            errorFinish(RsError("loadError", translate("Error"), "path=$path, $e"))
        }
    }

    override fun toString() = "BinaryFileLoad, path=$path"
}
