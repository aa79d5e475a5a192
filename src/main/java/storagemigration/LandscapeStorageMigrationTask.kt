/*
 * Copies each folder under the app's "landscapes" files directory into a new folder of the same
 * name in the granted document tree, file by file, and deletes each source folder once all its
 * files are copied. When every folder is moved, a setting records it, so isRequired returns false
 * from then on. isRequired says whether a run is needed: storage access is available, the move is
 * not yet recorded, and the legacy folder has entries.
 */
package storagemigration

import android.net.Uri
import android.provider.DocumentsContract
import core.AppContext
import core.AppEnvironment
import java.io.File
import rs.lib.mp.RsError
import rs.lib.mp.file.PlatformPaths
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.YoStorage

/**
 * Moves the landscapes kept in the app's own files into the folder the user granted through the
 * Storage Access Framework, a folder for each landscape; done once.
 */
class LandscapeStorageMigrationTask : CoroutineTask(AppEnvironment.coroutineScope) {
    override fun doRun() {
        val resolver = AppContext.getContext().contentResolver
        // Throws when no tree has been granted, so run only after access is set.
        val treeUri = Uri.parse(checkNotNull(YoStorage.landscapeStorageAccess.treeUri))
        val root = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))
        for (dir in legacyDir().listFiles().orEmpty().filter { it.isDirectory }) {
            val dirUri = DocumentsContract.createDocument(resolver, root, DocumentsContract.Document.MIME_TYPE_DIR, dir.name)
            for (file in dir.listFiles().orEmpty()) {
                // If the folder could not be created, dirUri is null and this takes the same error
                // path as a failed file.
                val uri = dirUri?.let { DocumentsContract.createDocument(resolver, it, "application/octet-stream", file.name) }
                val output = uri?.let { resolver.openOutputStream(it) }
                if (output == null) {
                    errorFinish(RsError("error", "Landscape not moved, id=${dir.name}"))
                    // Returning here leaves the setting unset, so isRequired stays true and a
                    // later run moves the folders not yet deleted.
                    return
                }
                output.use { file.inputStream().use { input -> input.copyTo(it) } }
            }
            // Reached only after every file of the folder is copied.
            dir.deleteRecursively()
        }
        GeneralSettings.areLegacyLandscapesMovedToStorage = true
    }

    companion object {
        @JvmStatic
        fun isRequired(): Boolean =
            YoStorage.isSafAvailable && !GeneralSettings.areLegacyLandscapesMovedToStorage && !legacyDir().list().isNullOrEmpty()

        private fun legacyDir() = File(PlatformPaths.filesDirPath, "landscapes")
    }
}
