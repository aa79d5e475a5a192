package yo.lib.mp.model.landscape.saf

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import core.AppContext
import documents.Document
import yo.lib.mp.model.storage.LandscapeStorageAccess

/**
 * The folder that the user chose for landscapes through the Storage Access Framework, with a
 * folder in it for each [StorageDirType].
 */
class LandscapeStorage(private val access: LandscapeStorageAccess) {
    enum class StorageDirType(val dirName: String) {
        /** The landscapes the user made. */
        MY("my")
    }

    fun isInitialized(): Boolean = access.isInitialized()

    private fun root(): Document? {
        val tree = Uri.parse(access.treeUri ?: return null)
        // The document of the chosen folder itself, found from its tree uri; null when no folder
        // was chosen.
        return Document(DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)))
    }

    /** Whether the chosen folder is still there to be used. */
    fun isStorageDirAvailable(): Boolean = root()?.exists() == true

    /** Forgets the chosen folder and gives back the grant, so that a folder can be chosen again. */
    fun forgetCurrentStorageFolder() {
        val tree = access.treeUri ?: return
        // The folder is forgotten before the grant is released, so a release that throws still
        // leaves no folder.
        access.treeUri = null
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        runCatching { AppContext.getContext().contentResolver.releasePersistableUriPermission(Uri.parse(tree), flags) }
    }

    fun findOrCreateDir(type: StorageDirType): Document? {
        val root = root() ?: return null
        // A folder of that name already there is reused.
        return root.findFile(type.dirName) ?: root.createDirectory(type.dirName)
    }
}
