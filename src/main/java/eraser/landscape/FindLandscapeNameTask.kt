/*
 * Finds the first unused landscape name of the form "p<n>" for a new save. createStorage picks the
 * checker: file storage of the given dir type when it is non-zero. Otherwise, when SAF is
 * available, it uses the SAF my-dir storage if that storage is initialized and file dir type 6 if
 * not. Without SAF it uses file dir type 1. After the task finishes, the caller reads getResult
 * for the name and getFoundCounter for its number.
 */
package eraser.landscape

import app.storage.StorageRegistry
import core.Logger
import rs.lib.mp.RsError
import rs.lib.mp.task.ResultTask
import yo.lib.mp.model.getLandscapeStorage
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.storage.YoStorage

class FindLandscapeNameTask(private val landscapeStorage: LandscapeNameChecker) : ResultTask() {
    companion object StorageFactory {

        /**
         * Picks the storage in which names are checked.
         * @param storageDirType - if it is not 0, the file storage of this dir type is used.
         */
        fun createStorage(storageDirType: Int): LandscapeNameChecker {
            if (storageDirType != 0) return FileLandscapeStorage(storageDirType)
            if (StorageRegistry.isSafAvailable) {
                val storage = YoStorage.getLandscapeStorage()
                if (storage.isInitialized()) {
                    return MyDirLandscapeStorage()
                } else {
                    return FileLandscapeStorage(6)
                }

            }
            return FileLandscapeStorage(1)
        }

    }

    private var foundName: String? = null
    private var foundCounter: Long = 0

    /**
     * Tries numbers starting one above GeneralSettings.savedAuthorLandscapeCounter; for example, a
     * saved 4 tries p5, then p6, and so on, until hasLandscape returns false. An exception from
     * the checker is logged and ends the search with no name.
     */
    override fun doRun() {
        var index = GeneralSettings.savedAuthorLandscapeCounter
        while (true) {
            index += 1
            // Stops once the counter reaches Long.MAX_VALUE, so the increment never wraps; in that
            // case no name is found.
            if (index >= Long.MAX_VALUE) break
            try {
                val name = "p${index}"
                if (landscapeStorage.hasLandscape(name)) continue
                setFoundName(name)
                foundCounter = index
            } catch (e: Exception) {
                Logger.logException(e)
            }
            break
        }
        // A missing name, whether from an exception or from reaching the limit, finishes the task
        // with an RsError.
        if (getResult() == null) {
            errorFinish(RsError("FindAvailableLandscapeName", "Problem finding available name"))
        }
    }

    fun getFoundCounter(): Long {
        return foundCounter
    }

    override fun getResult(): String? {
        return foundName
    }

    fun setFoundName(foundName: String?) {
        this.foundName = foundName
    }
}
