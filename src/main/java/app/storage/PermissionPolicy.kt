package app.storage

/**
 * Decides which storage permissions the app may use.
 */
abstract class PermissionPolicy {
    /**
     * Asked for one permission at a time, so READ and WRITE are answered separately.
     */
    abstract fun allows(permission: Permission): Boolean

    /**
     * A question apart from allows: an implementation may answer false to both.
     */
    abstract fun denies(permission: Permission): Boolean

    abstract fun createAccessCheck(): AccessCheck
}

/** A storage permission, such as reading or writing landscapes. */
enum class Permission { READ, WRITE }

/** Checks access to the storage items with the given ids. */
abstract class AccessCheck {
    abstract fun checkAccess(ids: IntArray): Boolean
}

/** Where the app's files are kept. */
interface StorageBackend

/** The app's own files folder. */
class DefaultStorageBackend : StorageBackend
