package ui

import permission.PermissionCallback

/**
 * A screen's request for permissions, answered through [callback].
 */
class PermissionDialogState(val permissions: Array<String>, val callback: PermissionCallback)
