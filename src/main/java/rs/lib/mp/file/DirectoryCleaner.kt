/*
 * Deletes each entry listed directly in a directory, keeping the directory itself, and returns
 * false if any deletion fails; a missing directory counts as success.
 */
package rs.lib.mp.file

import core.Logger

/**
 * Reads directory and deletes files in it.
 */
object DirectoryCleaner {
    @JvmStatic
    fun deleteContents(directory: LocalFile): Boolean {
        Logger.info("deleting dir contents, path=" + directory.getPath())
        var success = true
        if (directory.exists()) {
            // delete files
            val result = directory.listFiles()
            if (result != null) {
                for (file in result) {
                    // delete() runs before the && check, so one failed deletion does not stop the
                    // remaining files from being deleted.
                    success = file.delete() && success
                }
            }
        }
        return success
    }
}
