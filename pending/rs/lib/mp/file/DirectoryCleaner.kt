package rs.lib.mp.file

import core.Logger

/**
 * Reads directory and deletes files in it.
 */
object DirectoryCleaner {
    @JvmStatic
    fun deleteContents(directory: LocalFile): Boolean {
        Logger.i("deleting dir contents, path=" + directory.getPath())
        var success = true
        // A missing directory counts as success.
        if (directory.exists()) {
            // delete files
            val result = directory.listFiles()
            if (result != null) {
                for (file in result!!) {
                    // Once one delete fails, the short-circuit skips delete() on every later file,
                    // so the rest are left in place.
                    success = success && file.delete()
                }
            }
        }
        return success
    }
}
