package share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Sends files to other apps through the app's file provider.
 */
object FileSharing {
    /** A landscape sent as a file is a zip archive. */
    const val MIME_TYPE = "application/zip"

    /** The provider's "content://" url of the file; the file must be under a path the provider serves. */
    @JvmStatic
    fun getUriForFile(context: Context, file: File, authority: String): Uri =
        FileProvider.getUriForFile(context, authority, file)

    /** An intent that sends the content at the url, readable by the app that receives it. */
    @JvmStatic
    fun createShareIntent(uri: Uri): Intent = Intent(Intent.ACTION_SEND)
        .setType(MIME_TYPE)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}
