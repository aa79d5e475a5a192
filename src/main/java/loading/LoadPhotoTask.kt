package loading

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import i18n.translate
import photo.LandscapeFiles
import photo.PhotoData
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.ResultTask
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.storage.UrlContent

/**
 * Loads the photo of a landscape into it, and for the sky editor its sky mask too. A new landscape's
 * photo is read from its photo url; a saved landscape's landscape file, photo and mask from its files.
 * The photo is the view's: photoId 0 is the default view ("photo.jpg", "mask.png"), n the view n
 * ("photo_n.jpg", "mask_n.png"). The result is the landscape.
 */
class LoadPhotoTask(private val landscape: PhotoData, private val photoId: Int, private val forSkyEditor: Boolean) : ResultTask() {
    private var result: PhotoData? = null

    override fun getResult(): PhotoData? = result

    /**
     * The result is set only once loading succeeds, so after any failure getResult() stays null
     * and the task ends with a "loadError".
     */
    override fun doRun() {
        try {
            load()
            result = landscape
        } catch (e: Exception) {
            errorFinish(RsError("loadError", translate("Error"), e.toString()))
        }
    }

    private fun load() {
        // A landscape without info throws here; doRun turns that into the task's error.
        val info = checkNotNull(landscape.info)
        if (landscape.isNewPhoto()) {
            val uri = checkNotNull(landscape.photoUri) { "no photo" }
            // A photo url that opens no stream gives null bytes, which decode rejects as "no
            // photo".
            landscape.photo = decode(UrlContent.openInputStream(uri)?.use { it.readBytes() })
            return
        }
        // A manifest file, when there is one, replaces the manifest held in memory before the view
        // is checked; without one the held manifest is used.
        LandscapeFiles.read(info.id, LandscapeFiles.MANIFEST)?.let { bytes ->
            info.manifest = LandscapeManifest().apply { readJson(checkNotNull(JsonUtil.parseObject(bytes.decodeToString()))) }
        }
        // photoId must be the index of one of the manifest's views, e.g. 0..2 for three views.
        check(photoId in info.manifest.views.indices) { "no view $photoId" }
        val suffix = if (photoId == 0) "" else "_$photoId"
        landscape.photo = decode(LandscapeFiles.read(info.id, "photo$suffix.jpg"))
        // A missing mask file leaves the mask null, but a mask file that does not decode fails the
        // whole load.
        if (forSkyEditor) landscape.mask = LandscapeFiles.read(info.id, "mask$suffix.png")?.let { decode(it) }
    }

    /**
     * Missing bytes and bytes that BitmapFactory cannot decode (it returns null) both throw "no
     * photo".
     */
    private fun decode(bytes: ByteArray?): Bitmap =
        checkNotNull(bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }) { "no photo" }
}
