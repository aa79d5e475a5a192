/*
 * Gives the app's storage locations as absolute path strings, read from the Android context or
 * environment on each access, and checks whether a file is bundled in the app assets.
 */
package rs.lib.mp.file

import android.os.Environment
import core.AppContext

public object PlatformPaths {

    val filesDirPath: String
        get() = AppContext.getContext().filesDir.absolutePath

    val cacheDirPath: String
        get() = AppContext.getContext().cacheDir.absolutePath

    val externalCacheDirPath: String?
        get() = AppContext.getContext().getExternalCacheDir()?.absolutePath

    val externalStorageDirPath: String
        get() = Environment.getExternalStorageDirectory().toString()

    fun existsInAssets(url: String): Boolean {
        var url = url
        if (url.startsWith("assets://")) {
            url = url.substring(9)
        }
        var parentPath = PathUtil.getParentPath(url) ?: ""
        val fileName = PathUtil.getFileName(url)
        val assetsFiles = AppContext.getContext().getAssets().list(parentPath)
        // Only the parent folder is listed, so the file name must match one of its entries
        // exactly.
        return assetsFiles != null && assetsFiles.contains(fileName)
    }

    fun normalizePath(path: String): String {
        return path
    }

}
