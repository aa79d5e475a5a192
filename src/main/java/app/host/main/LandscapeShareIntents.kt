package app.host.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File
import share.FileSharing
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Share intents of landscapes that are not kept in a folder.
 */
object LandscapeShareIntents {
    const val AUTHORITY = "yo.app.fileprovider"

    /**
     * A landscape archive on the device is sent as a file ("file://" through the app's file
     * provider, "content://" as it is); any other landscape as the text of its url.
     */
    fun create(context: Context, info: LandscapeInfo): Intent {
        val id = info.id
        if (id.startsWith("file://")) {
            return FileSharing.createShareIntent(FileSharing.getUriForFile(context, File(id.removePrefix("file://")), AUTHORITY))
        }
        // A content uri is shared without change.
        if (id.startsWith("content://")) return FileSharing.createShareIntent(Uri.parse(id))
        // Any other id is shared as plain text, the url that resolvePhotoLandscapeId gives for it.
        return Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, LandscapeServer.resolvePhotoLandscapeId(id))
    }
}
