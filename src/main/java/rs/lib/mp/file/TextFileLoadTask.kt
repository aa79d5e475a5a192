package rs.lib.mp.file

import core.AppEnvironment
import i18n.translate
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask

/**
 * Reads the UTF-8 text at a [FileLoaders] path in the background.
 */
class TextFileLoadTask(val path: String) : CoroutineTask(AppEnvironment.coroutineScope) {
    /** A missing file then finishes the task with null text instead of an error. */
    var isNoFileOk = false

    var text: String? = null
        private set

    fun setLoadedText(text: String?) {
        this.text = text
    }

    override fun doRun() {
        try {
            // decodeToString reads the bytes as UTF-8 and replaces malformed input.
            text = FileLoaders.readBytes(path)?.decodeToString()
            // With isNoFileOk set, a missing file finishes the task with null text and no error.
            if (text == null && !isNoFileOk) errorFinish(RsError("fileNotFound", translate("Error"), "path=$path"))
        } catch (e: Exception) {
            // Any exception, from reading or from a zip, becomes a "loadError" instead of
            // propagating.
            errorFinish(RsError("loadError", translate("Error"), "path=$path, $e"))
        }
    }

    override fun toString() = "TextFileLoad, path=$path"
}
