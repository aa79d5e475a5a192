package permission

/**
 * Receives the grant results of a permission request, one per requested permission.
 */
abstract class PermissionCallback {
    abstract fun onResult(grantResults: IntArray)
}

/**
 * Another name for the same class, not a separate type.
 */
typealias ResultCallback = PermissionCallback
