package app.storage

import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage

/**
 * Holds the active storage backend, the access policy and the
 * landscape storage access.
 */
object StorageRegistry {

    /**
     * Both are mutable, so callers may replace the backend or policy at runtime.
     */
    var storageBackend: StorageBackend = DefaultStorageBackend()
    var accessPolicy: PermissionPolicy = StoragePermissionPolicy()

    /**
     * Must be assigned before its first read, or access throws.
     */
    lateinit var storageAccess: LandscapeStorageAccess

    /** `true` when SAF (Storage Access Framework) is available. */
    @JvmStatic
    val isSafAvailable: Boolean get() = YoStorage.isSafAvailable
}
