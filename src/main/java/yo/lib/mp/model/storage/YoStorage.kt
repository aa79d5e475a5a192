package yo.lib.mp.model.storage

import android.os.Build

/**
 * Where the app keeps the user's landscapes.
 */
object YoStorage {
    /** From Android 10 the app's shared landscape folder is reached through the Storage Access Framework. */
    val isSafAvailable: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    @JvmStatic
    val landscapeStorageAccess = LandscapeStorageAccess()
}
