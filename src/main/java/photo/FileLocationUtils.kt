package photo

import android.content.Context
import java.io.File

/**
 * Where the user's landscapes are kept on the device: a folder for each dir type, a file for each
 * landscape, named by the landscape's name.
 */
class FileLocationUtils(private val context: Context) {
    /**
     * Any dir type other than DIR_MY and DIR_MY_LOCAL throws. For example, DIR_MY gives
     * "<filesDir>/landscapes/my".
     */
    fun getDirPath(dirType: Int): String {
        val name = when (dirType) {
            DIR_MY -> "my"
            DIR_MY_LOCAL -> "my_local"
            else -> throw IllegalArgumentException("Unknown dir type $dirType")
        }
        // Only the path is built; the folder is not created here.
        return File(context.filesDir, "landscapes/$name").path
    }

    companion object {
        /** The user's landscapes, where there is no folder chosen through the Storage Access Framework. */
        const val DIR_MY = 1
        /** The user's landscapes made before a folder was chosen through the Storage Access Framework. */
        const val DIR_MY_LOCAL = 6

        /** A landscape is kept as a zip archive of its landscape file, photo and mask. */
        @JvmStatic
        fun getFileName(landscapeName: String): String = "$landscapeName.zip"
    }
}
