package yo.lib.mp.model.storage

/**
 * The user's grant of a folder for landscapes through the Storage Access Framework.
 */
class LandscapeStorageAccess {
    var treeUri: String? = null

    /**
     * Only checks that a tree uri was set, not that the grant is still held.
     */
    fun isInitialized(): Boolean = treeUri != null
}
