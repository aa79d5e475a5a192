package saving

import android.graphics.Bitmap
import app.storage.StorageRegistry
import core.AppContext
import core.AppEnvironment
import i18n.translate
import java.io.ByteArrayOutputStream
import java.io.File
import photo.FileLocationUtils
import photo.LandscapeFiles
import photo.PhotoData
import rs.lib.mp.RsError
import rs.lib.mp.file.LocalFile
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Saves a photo landscape as a zip archive of its landscape file, photo and sky mask. A new one is
 * saved under the name, in the folder of the dir type or, for dir type 0, the folder that
 * `FindLandscapeNameTask.createStorage(0)` checks; with no name the landscape's own archive is
 * written again, keeping its photo. With remove-source set, the photo file that the landscape was
 * made from is deleted once the landscape is saved.
 */
class SaveLandscapeTask(private val storageDirType: Int, private val landscape: PhotoData, private val landscapeName: String?) :
    CoroutineTask(AppEnvironment.coroutineScope) {
    private var removeSource = false
    /** The saved landscape's id: its archive's url. */
    var landscapeId: String? = null
        private set

    fun setRemoveSource(removeSource: Boolean) {
        this.removeSource = removeSource
    }

    override fun doRun() {
        try {
            save()
        } catch (e: Exception) {
            errorFinish(RsError("saveError", translate("Error"), e.toString()))
        }
    }

    private fun save() {
        // A landscape without info can't be saved.
        val info = checkNotNull(landscape.info)
        val entries = LinkedHashMap<String, ByteArray>()
        val url = if (landscapeName == null) {
            // The existing entries are read first, so files that are not rewritten below stay in
            // the archive.
            LandscapeFiles.locate(checkNotNull(landscape.getLandscapeId())).also { entries.putAll(LandscapeFiles.readArchive(it)) }
        } else {
            createFile(FileLocationUtils.getFileName(landscapeName))
        }
        // The manifest is always written from the current info.
        entries[LandscapeFiles.MANIFEST] = info.manifest.serializeToString().toByteArray()
        val photo = landscape.photo
        // A new landscape always gets the photo. A resave writes it only when the archive had
        // none, so the existing photo is kept.
        if (photo != null && (landscapeName != null || "photo.jpg" !in entries)) entries["photo.jpg"] = compress(photo, Bitmap.CompressFormat.JPEG, 90)
        // A mask, when present, replaces the archived one.
        landscape.mask?.let { entries["mask.png"] = compress(it, Bitmap.CompressFormat.PNG, 100) }
        LandscapeFiles.writeArchive(url, entries)
        landscapeId = if (url.startsWith("content://")) url else "file://$url"
        val source = landscape.photoUri
        // This runs only after the archive was written, since a failure jumps to the catch.
        // Content urls are never deleted.
        if (removeSource && source != null && !source.startsWith("content://")) LocalFile(source).delete()
    }

    private fun createFile(fileName: String): String {
        val isSaf = StorageRegistry.isSafAvailable
        // The storage folder is used only for dir type 0, and only once that storage is
        // initialized; otherwise the file goes to a local folder.
        if (storageDirType == 0 && isSaf && YoStorage.getLandscapeStorage().isInitialized()) {
            val dir = checkNotNull(YoStorage.getLandscapeStorage().findOrCreateDir(LandscapeStorage.StorageDirType.MY)) { "Problem accessing my dir" }
            // A file that can't be created fails the save here.
            return checkNotNull(dir.createFile("application/zip", fileName)).uri.toString()
        }
        // Dir type 0 maps to DIR_MY_LOCAL when that storage exists, and to DIR_MY without it.
        val dirType = if (storageDirType != 0) storageDirType else if (isSaf) FileLocationUtils.DIR_MY_LOCAL else FileLocationUtils.DIR_MY
        return File(FileLocationUtils(AppContext.getContext()).getDirPath(dirType), fileName).path
    }

    private fun compress(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): ByteArray =
        ByteArrayOutputStream().also { check(bitmap.compress(format, quality, it)) { "Compressing failed" } }.toByteArray()
}
