/*
 * Answers name checks against a local directory chosen by a FileLocationUtils dir type. The
 * directory is created during construction, which throws if it is missing and cannot be made. A
 * name counts as taken when its mapped file name exists in that directory.
 */
package eraser.landscape

import core.AppContext
import photo.FileLocationUtils
import java.io.File

internal class FileLandscapeStorage(dirType: Int) : LandscapeNameChecker {
    private var dir: File
    init {
        val fileLocationUtils = FileLocationUtils(AppContext.getContext())
        dir = File(fileLocationUtils.getDirPath(dirType))
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw Exception("Problem accessing my dir")
            }
        }
    }

    /**
     * Checks if the file for the landscape name exists in the storage
     */
    override fun hasLandscape(landscapeName: String): Boolean {
        val fileName = FileLocationUtils.getFileName(landscapeName)
        return File(dir, fileName).exists()
    }
}
