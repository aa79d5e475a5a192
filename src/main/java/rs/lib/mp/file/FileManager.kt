package rs.lib.mp.file

import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.Task

/**
 * Where downloaded files are kept.
 */
object FileManager {
    /**
     * A new object on every read; the path is "downloads" under the cache dir.
     */
    val downloadDir: LocalFile
        get() = LocalFile(PlatformPaths.cacheDirPath, "downloads")

    /** A task that makes the download folder ready, or null when it is. */
    fun createPrepareTask(): Task? {
        val dir = downloadDir
        // Gives null when the folder already exists.
        if (dir.isDirectory) return null
        return CallbackTask { dir.mkdirs() }
    }
}
