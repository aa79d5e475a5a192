package rs.lib.mp.file

import core.AppContext
import core.AppEnvironment
import i18n.translate
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task

/**
 * Creates the tasks that read and write files. A path is a plain file path, "assets://<path>" in
 * the app's assets, "cache://<dir>/<name>" under the cache directory, or "<zip path>:<entry>" for
 * an entry of a zip archive found by any of these.
 */
object FileLoaders {
    private const val ASSETS = "assets://"
    private const val CACHE = "cache://"
    /**
     * The first ".zip:" splits the archive's path from the entry name.
     */
    private const val ZIP = ".zip:"

    fun createTextLoadTask(path: String): TextFileLoadTask = TextFileLoadTask(path)

    fun createLoadTask(path: String): BinaryFileLoadTask = BinaryFileLoadTask(path)

    /** Writes the text, creating the missing directories; assets and zip entries can't be written. */
    fun createTextSaveTask(path: String, text: String): Task = object : CoroutineTask(AppEnvironment.coroutineScope) {
        override fun doRun() {
            try {
                // A read-only path throws here and ends up as a "saveError".
                val file = checkNotNull(localFile(path)) { "read-only path" }
                file.parentFile?.mkdirs()
                file.writeText(text)
            } catch (e: Exception) {
                errorFinish(RsError("saveError", translate("Error"), "path=$path, $e"))
            }
        }

        override fun toString() = "TextFileSave, path=$path"
    }

    /** The bytes at the path, or null when there is no such file or entry. Blocks: call it off the main thread. */
    fun readBytes(path: String): ByteArray? {
        val zipEnd = path.indexOf(ZIP)
        if (zipEnd < 0) return open(path)?.use { it.readBytes() }
        val name = path.substring(zipEnd + ZIP.length)
        // Adding ZIP.length - 1 keeps ".zip" in the archive path and drops the colon.
        ZipInputStream(open(path.substring(0, zipEnd + ZIP.length - 1)) ?: return null).use { zip ->
            while (true) {
                // Entries are read in order until a name matches; no match gives null.
                val entry = zip.nextEntry ?: return null
                if (entry.name == name) return zip.readBytes()
            }
        }
    }

    /** The file a plain or cache path names; null for assets and zip entries. */
    fun localFile(path: String): File? = when {
        path.startsWith(ASSETS) || path.contains(ZIP) -> null
        path.startsWith(CACHE) -> File(PlatformPaths.cacheDirPath, path.substring(CACHE.length))
        else -> File(path)
    }

    private fun open(path: String): InputStream? {
        if (path.startsWith(ASSETS)) {
            // Checked first because AssetManager.open throws for a missing asset.
            if (!PlatformPaths.existsInAssets(path)) return null
            return AppContext.getContext().assets.open(path.substring(ASSETS.length))
        }
        val file = localFile(path) ?: return null
        // A directory or a missing file gives null rather than throwing.
        return if (file.isFile) file.inputStream() else null
    }
}
