/*
 * Covers two landscape pieces: a component that listens to context changes only while enabled, and
 * SpriteTreeDownloadTask, which fetches a zip of sprite files and unpacks it into the landscape's
 * folder. A local HTTP server answers from an in-memory map and records each request's path and
 * Cache-Control header, so the test can tell a first fetch, a retry and a cached reuse apart. Work
 * is started on the renderer thread and followed by pumping the main looper until the current task
 * finishes.
 */
package landscape2

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import core.AppEnvironment
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import landscape.Landscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import render.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage

@RunWith(RobolectricTestRunner::class)
class LandscapeTest {
    private val context = LandscapeContext(PixiRenderer(AppEnvironment.threadController))

    @Test
    fun componentFollowsTheContextOnlyWhileEnabled() {
        val seen = ArrayList<String>()
        val component = object : LandscapeComponent(context) {
            override fun handleLandscapeEvent(value: Event) {
                seen.add(value.type)
            }
        }
        context.onChange.dispatch(Event("before"))
        component.setEnabled(true)
        component.setEnabled(true)
        context.onChange.dispatch(Event("on"))
        component.setEnabled(false)
        component.setEnabled(false)
        context.onChange.dispatch(Event("off"))
        assertEquals(listOf("on"), seen)
    }

    @Test
    fun spriteTreeDownloadsItsZipRetriesAndKeepsTheUnpackedFiles() {
        val store = HashMap<String, ByteArray>()
        val requests = ArrayList<String>()
        // Port 0 lets the system choose a free port, read back from server.address below.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.path + " " + exchange.requestHeaders.getFirst("Cache-Control"))
            val body = store[exchange.requestURI.path]
            // A missing path gives 404 with length -1, which means no body; a stored path gives
            // 200 with its bytes.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        val renderer = PixiRenderer()
        val landscape = object : Landscape() {}
        landscape.dirUrl = "http://localhost:${server.address.port}/l"
        landscape.dirPath = java.nio.file.Files.createTempDirectory("l").toString()
        lateinit var task: SpriteTreeDownloadTask
        // Posts the block to the renderer thread, waits for it, then pumps the main looper until
        // the task assigned to task finishes, failing after 1000 tries.
        fun onRenderer(block: () -> Unit) {
            val ran = java.util.concurrent.CountDownLatch(1)
            renderer.threadController.post { block(); ran.countDown() }
            ran.await()
            repeat(1000) {
                if (task.isFinished) return
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            throw AssertionError("not finished")
        }
        try {
            onRenderer {
                Stage(renderer)
                landscape.setup(LandscapeContext(renderer))
                // Name "forest" and number 2 make the archive path /l/forest_2.zip, which is not
                // yet stored, so the first run fails with loadError.
                task = SpriteTreeDownloadTask(landscape, "forest", 2, landscape.dirUrl, "l")
                task.start()
            }
            assertEquals("loadError", task.error?.id)

            val zip = ByteArrayOutputStream()
            // A zip with two one-byte entries, enough for the unpack to succeed.
            ZipOutputStream(zip).use { out -> listOf("forest.png", "forest.bin").forEach { out.putNextEntry(ZipEntry(it)); out.write(1) } }
            store["/l/forest_2.zip"] = zip.toByteArray()
            onRenderer { task.errorRetryCallback.onRetry(true, true) }
            assertTrue(task.isSuccess() && task.spriteTree!!.path.endsWith("forest_2"))
            // The first request has no Cache-Control header, while the retry asks for no-cache.
            assertEquals(listOf("/l/forest_2.zip null", "/l/forest_2.zip no-cache"), requests)

            onRenderer {
                task = SpriteTreeDownloadTask(landscape, "forest", 2, landscape.dirUrl, "l")
                task.start()
            }
            // A new task for the same tree makes no request, so the unpacked forest_2 folder is
            // reused.
            assertTrue(task.isSuccess() && requests.size == 2)

            // A retry's main-thread child cancelled cancels the task, as on the first run.
            onRenderer {
                task = SpriteTreeDownloadTask(landscape, "meadow", 2, landscape.dirUrl, "l")
                task.start()
            }
            // Retrying "meadow", which is not stored, and cancelling the newest child must cancel
            // the whole task.
            onRenderer { task.errorRetryCallback.onRetry(true, false); task.children.last().cancel() }
            assertTrue(task.isCancelled)
        } finally {
            server.stop(0)
            renderer.dispose()
        }
    }
}
