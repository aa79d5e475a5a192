package landscape2

import core.AppEnvironment
import i18n.translate
import java.io.File
import java.util.zip.ZipInputStream
import landscape.Landscape
import rs.lib.mp.RsError
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.CoroutineTask

/**
 * Downloads `<dirName>.zip` of a landscape from its [Landscape.dirUrl] and unpacks it into the
 * folder `<dirName>` of its [Landscape.dirPath], in the background. A folder that already holds
 * all the expected files is kept and nothing is downloaded.
 */
class LandscapeZipDownloadTask(
    val landscape: Landscape,
    val fileName: String,
    val index: Int,
) : CoroutineTask(AppEnvironment.coroutineScope) {
    private var fileNames: List<String> = emptyList()
    private var manual = false

    fun setFileNames(names: List<String>) {
        fileNames = names
    }

    /** Set when the user asked for the download, which then skips caches on the way. */
    fun setManual(value: Boolean) {
        manual = value
    }

    /**
     * Example: fileName "sky" and index 2 give "sky_2", the folder name, and "sky_2.zip", the
     * archive.
     */
    fun getDirName(): String = "${fileName}_$index"

    fun getTargetDir(): LocalFile = LocalFile(landscape.dirPath)

    override fun doRun() {
        val dir = File(getTargetDir(), getDirName())
        // With no expected names, the folder is always downloaded, since there is nothing to check
        // it against.
        if (fileNames.isNotEmpty() && fileNames.all { File(dir, it).isFile }) return
        val url = "${landscape.dirUrl}/${getDirName()}.zip"
        val zip = File(getTargetDir(), getDirName() + ".zip")
        // download gives an error text or null. The zip is unpacked only when it gives null, and
        // an unpacking failure becomes the error text instead.
        val failure = FileDownloadTask.download(url, zip, manual)
            ?: runCatching { ZipInputStream(zip.inputStream()).use { unzip(it, dir) } }.exceptionOrNull()?.toString()
        // The zip is deleted whether unpacking worked or not.
        zip.delete()
        if (failure != null) {
            errorFinish(RsError("loadError", translate("Error"), "$failure, url=$url"))
            return
        }
        // Checked after unpacking, so an archive that lacks an expected file still fails.
        val missing = fileNames.filter { !File(dir, it).isFile }
        if (missing.isNotEmpty()) errorFinish(RsError("loadError", translate("Error"), "missing $missing, url=$url"))
    }

    private fun unzip(zip: ZipInputStream, dir: File) {
        while (true) {
            val entry = zip.nextEntry ?: return
            // The separator at the end of the prefix keeps a sibling folder such as "sky_2x" from
            // passing the check.
            val file = File(dir, entry.name)
            // An entry may not leave the folder.
            if (entry.isDirectory || !file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) continue
            file.parentFile?.mkdirs()
            // An existing file is overwritten by the archive's copy.
            file.outputStream().use { zip.copyTo(it) }
        }
    }

    override fun toString() = "LandscapeZipDownload, ${getDirName()}"
}
