package importer

import android.net.Uri
import android.provider.OpenableColumns
import core.AppContext
import i18n.translate
import rs.lib.mp.RsError
import rs.lib.mp.task.Task
import java.io.File

/**
 * Copies a landscape file that the user picked into the app's landscape folder, on the thread it is
 * started on; the result is the imported landscape's id, its local path.
 */
class LandscapeImportTask(private val uri: String) : Task() {
    private var result: String? = null

    fun getResult(): String? = result

    override fun doStart() {
        try {
            val context = AppContext.getContext()
            val source = Uri.parse(uri)
            // Uses the display name from the provider first, then the uri's last segment, then a
            // fixed name.
            val name = context.contentResolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: source.lastPathSegment ?: "landscape"
            val dir = File(context.filesDir, "landscape/import").apply { mkdirs() }
            // File(name).name drops any folder part of the name, so the copy lands directly in the
            // import folder.
            val target = File(dir, File(name).name)
            val input = checkNotNull(context.contentResolver.openInputStream(source)) { "no content at $uri" }
            // An existing file of the same name is overwritten.
            input.use { stream -> target.outputStream().use { stream.copyTo(it) } }
            result = target.path
        } catch (e: Exception) {
            // Any failure, a missing stream included, ends the task with an error, and done() is
            // then not called.
            errorFinish(RsError("importError", translate("Error"), e.message))
            return
        }
        done()
    }
}
