package archive

import core.AppEnvironment
import i18n.translate
import java.io.File
import java.io.IOException
import photo.FileLocationUtils
import photo.LandscapeFiles
import rs.lib.mp.RsError
import rs.lib.mp.file.PlatformPaths
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Packs the files of a landscape kept in a folder into a zip archive in the app's cache, named after
 * the folder, so that it can be sent as one file.
 */
class LandscapeZipTask(private val info: LandscapeInfo) : CoroutineTask(AppEnvironment.coroutineScope) {
    private var zipFile: File? = null

    /** The archive once the task is done; null before, or after an error. */
    fun getZipFile(): File? = zipFile

    override fun doRun() {
        val dir = File(LandscapeFiles.locate(info.id))
        // The name comes from the folder's name, so zipping the same landscape again writes to the
        // same file.
        val target = File(PlatformPaths.cacheDirPath + "/share", FileLocationUtils.getFileName(dir.name))
        try {
            // Only files lying directly in the folder go in; subfolders are skipped. A missing
            // folder ends the task with an error.
            val files = dir.listFiles()?.filter { it.isFile } ?: throw IOException("no folder $dir")
            // The share folder may not exist yet.
            target.parentFile?.mkdirs()
            // Each file is read whole into memory before the archive is written.
            LandscapeFiles.writeArchive(target.path, files.associate { it.name to it.readBytes() })
            // Set only after the write, so a failed write leaves it null.
            zipFile = target
        } catch (e: IOException) {
            errorFinish(RsError("zipError", translate("Error"), e.message))
        }
    }
}
