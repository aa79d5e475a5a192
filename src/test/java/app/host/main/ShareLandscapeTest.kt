/*
 * Checks how the host activity's fragment shares a landscape under Robolectric. A folder landscape
 * is packed into a zip under the cache dir and sent as a content uri with the zip type. Any other
 * id is sent as plain text. The share helper starts the share and unwraps the chooser, so both
 * cases read the inner send intent the same way.
 */
package app.host.main

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
class ShareLandscapeTest {

    private fun share(activity: HostActivity, id: String): Intent {
        activity.getFragment().shareLandscape(LandscapeInfo(id))
        val shadow = shadowOf(activity)
        // Polls up to 300 times, idling the main looper and sleeping 10 ms, until some activity
        // start is queued, so the wait is bounded at about three seconds. Once a start is queued,
        // the remaining turns do nothing.
        repeat(300) { if (shadow.peekNextStartedActivity() == null) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) } }
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun folderLandscapeIsZippedAndSharedThroughFileProvider() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // mkdirs also creates the landscapes parent folder, so the folder exists before its two
        // files are written.
        val dir = File(activity.filesDir, "landscapes/p1").apply { mkdirs() }
        File(dir, "landscape.ywlj").writeText("{}")
        File(dir, "photo.jpg").writeBytes(byteArrayOf(1, 2, 3))
        val intent = share(activity, "file://" + dir.path)
        @Suppress("DEPRECATION")
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The uri's last segment is the folder name p1 plus .zip. The file read below sits at the
        // matching path under cacheDir/share.
        assertEquals("content://yo.app.fileprovider/share/p1.zip", uri.toString())
        assertEquals("application/zip", intent.type)
        // generateSequence stops at the first null entry, so names holds every entry of the zip.
        // Comparing sets ignores their order.
        val names = ZipInputStream(File(activity.cacheDir, "share/p1.zip").inputStream()).use { zip -> generateSequence { zip.nextEntry?.name }.toSet() }
        assertEquals(setOf("landscape.ywlj", "photo.jpg"), names)
        // A landscape that is no folder is shared as its url.
        assertEquals("http://landscape.x/l/7", share(activity, "http://landscape.x/l/7").getStringExtra(Intent.EXTRA_TEXT))
    }
}
