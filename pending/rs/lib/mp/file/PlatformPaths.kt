package rs.lib.mp.file

import android.os.Environment
import core.AppContext

public actual object PlatformPaths {

    actual val filesDirPath: String
        get() = AppContext.getContext().filesDir.absolutePath

    actual val cacheDirPath: String
        get() = AppContext.getContext().cacheDir.absolutePath

    actual val externalCacheDirPath: String?
        get() = AppContext.getContext().getExternalCacheDir()?.absolutePath

    actual val externalStorageDirPath: String
        get() = Environment.getExternalStorageDirectory().toString()

    actual fun existsInAssets(url: String): Boolean {
        var url = url
        if (url.startsWith("assets://")) {
            url = url.substring(9)
        }
        // Throws if the path has no parent, so a bare file name at the assets root is rejected
        // here.
        var parentPath = checkNotNull(PathUtil.getParentPath(url))
        val fileName = PathUtil.getFileName(url)
        val assetsFiles = AppContext.getContext().getAssets().list(parentPath)
        return assetsFiles != null && assetsFiles.contains(fileName)
    }

    /**
     * Android paths need no change, so the input is returned as is.
     */
    actual fun normalizePath(path: String): String {
        return path
    }

}
