package yo.lib.mp.model.landscape

import core.AppEnvironment
import java.io.File
import rs.lib.mp.file.FileLoaders
import rs.lib.mp.file.PlatformPaths
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task

/**
 * Keeps each landscape's files in a folder of its own under the app's files, named by the id; a
 * landscape whose id is a "file://" url keeps them in that folder.
 */
class LandscapeFileRepository : LandscapeDiskRepository {
    fun getDirPath(landscapeId: String): String =
        if (landscapeId.startsWith("file://")) landscapeId.removePrefix("file://")
        else PlatformPaths.filesDirPath + "/landscapes/" + landscapeId.replace(Regex("[^A-Za-z0-9._-]"), "_")

    override fun saveFile(landscapeId: String, name: String, text: String): Task {
        // The folder is made when this is called, before the save task is even created.
        File(getDirPath(landscapeId)).mkdirs()
        return FileLoaders.createTextSaveTask(getDirPath(landscapeId) + "/" + name, text)
    }

    override fun saveFile(landscapeId: String, bytes: ByteArray, name: String, mimeType: String): Task {
        val path = getDirPath(landscapeId) + "/" + name
        return object : CoroutineTask(AppEnvironment.coroutineScope) {
            override fun doRun() {
                // Here the folder is made only when the task runs, just before the bytes are
                // written.
                File(path).apply { parentFile?.mkdirs() }.writeBytes(bytes)
            }
        }
    }
}
