package yo.lib.mp.model.appdata

import i18n.translate
import rs.lib.mp.RsError
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileManager
import rs.lib.mp.file.LocalFile

/**
 * Downloads a file of the app's data server, `<serverUrl>/<serverPath>/<fileId>`, into the
 * download folder.
 */
class AppdataFileDownloadTask(val serverPath: String, val fileId: Long) : FileDownloadTask(
    "$serverUrl/$serverPath/$fileId",
    LocalFile(FileManager.downloadDir.path, "appdata/$serverPath/$fileId"),
) {
    override fun doRun() {
        // Fails the task when no server is set at run time, instead of downloading.
        if (serverUrl == null) {
            errorFinish(RsError("loadError", translate("Error"), "The appdata server is not set"))
            return
        }
        super.doRun()
    }

    companion object {
        /** The app's data server, set when the app starts. */
        @JvmField
        var serverUrl: String? = null
    }
}
