/*
 * A permission policy that allows every permission, denies none, and creates access checks that
 * grant access.
 */
package app.storage

class StoragePermissionPolicy : PermissionPolicy() {
    override fun allows(permission: Permission) = true

    override fun denies(permission: Permission) = false

    override fun createAccessCheck(): AccessCheck {
        return GrantedAccessCheck()
    }

    /** Access check that always grants access. */
    class GrantedAccessCheck internal constructor() : AccessCheck() {
        /**
         * Returns true for any ids, including an empty array.
         */
        override fun checkAccess(ids: IntArray): Boolean = true
    }
}
