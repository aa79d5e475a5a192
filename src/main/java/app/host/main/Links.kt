package app.host.main

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import i18n.translate

/**
 * Opens store pages and web pages in the apps that show them.
 */
class Links(private val activity: Activity) {

    /** The app's page in the store app, or on the store's web site where no store app is installed. */
    fun openStorePage(packageName: String, referrer: String?) {
        // The referrer is url-encoded, e.g. id com.x with referrer "a b" gives
        // "?id=com.x&referrer=a%20b".
        val query = "?id=$packageName" + (referrer?.let { "&referrer=" + Uri.encode(it) } ?: "")
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details$query")))
        } catch (e: ActivityNotFoundException) {
            openUrl("https://play.google.com/store/apps/details$query")
        }
    }

    /** A toast tells when no app can open the url. */
    fun openUrl(url: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // The toast is the only sign that the url did not open.
            Toast.makeText(activity, translate("Error"), Toast.LENGTH_SHORT).show()
        }
    }
}
