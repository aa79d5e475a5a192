package rs.lib.mp.json

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import core.AppContext
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.file.PlatformPaths
import rs.lib.mp.task.Task

@RunWith(RobolectricTestRunner::class)
class JsonTasksTest {
    @Before
    fun setUp() = AppContext.setContext(RuntimeEnvironment.getApplication())

    /**
     * Alternates pumping the main looper with 5 ms sleeps, which give work on other threads time
     * to post back. It gives up with an AssertionError after 1000 rounds.
     */
    private fun <T : Task> T.run(): T {
        start()
        repeat(1000) {
            if (isFinished) return this
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        throw AssertionError("$this did not finish")
    }

    /**
     * toKeepJson is set so the parsed mpJson can still be read after the run.
     */
    private fun load(path: String, noFileOk: Boolean = false) = JsonDiskLoadTask(path).also {
        it.isNoFileOk = noFileOk
        it.toKeepJson = true
    }.run()

    @Test
    fun savedJsonLoadsBack() {
        val json = buildJsonObject { put("a", 1); put("b", "x") }
        assertTrue(object : JsonDiskSaveTask("cache://weather/k", json) {}.run().isSuccess())
        assertTrue(File(PlatformPaths.cacheDirPath, "weather/k").isFile)
        assertEquals(json, load("cache://weather/k").mpJson)
        val zip = File(PlatformPaths.cacheDirPath, "t.zip")
        // The zip holds a single entry, a.json, with the same object's text, which the path form
        // "zip:entry" reads.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("a.json")); it.write("$json".toByteArray()) }
        assertEquals(json, load(zip.path + ":a.json").mpJson)
    }

    @Test
    fun missingFileIsAnErrorUnlessAllowed() {
        // With isNoFileOk a missing file is a success with no JSON and no child tasks. Without it,
        // the error id is fileNotFound.
        val allowed = load("cache://weather/none", noFileOk = true)
        assertTrue(allowed.isSuccess())
        assertNull(allowed.mpJson)
        assertTrue(allowed.children.isEmpty())
        assertEquals("fileNotFound", load("cache://weather/none").error?.id)
        // A top-level array is valid JSON but not an object, so the load ends with an error.
        File(PlatformPaths.cacheDirPath, "bad").writeText("[1]")
        assertNotNull(load("cache://bad").error)
    }

    @Test
    fun downloadsJsonAndTurnsServerErrorsIntoErrors() {
        // Each path maps to a reply body: a plain object, a result of failure, an error object
        // whose $t field carries the message, and a truncated object. ${'$'} puts a literal $t key
        // in the text.
        val answers = mapOf("/ok" to """{"a":1}""", "/failure" to """{"result":"failure"}""",
            "/error" to """{"error":{"${'$'}t":"bad key"}}""", "/cut" to """{"a":""")
        // Port 0 lets the system pick a free port, which is read back from server.address to build
        // the base URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = answers[exchange.requestURI.path]?.toByteArray()
            // Paths without an answer get 404. A length of -1 tells HttpServer there is no
            // response body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        try {
            val base = "http://" + server.address.address.hostAddress + ":" + server.address.port
            fun download(path: String): Pair<JsonDownloadTask, JsonObject?> {
                val task = JsonDownloadTask(base + path)
                var json: JsonObject? = null
                // jsonObject is captured inside the finish callback and returned beside the
                // finished task.
                task.onFinishCallbackFun = { json = task.jsonObject }
                return Pair(task.run(), json)
            }
            assertEquals(buildJsonObject { put("a", 1) }, download("/ok").second)
            // A failure result and an error object surface through error.details. Cut-off JSON
            // gets the id loadError, and a 404 gets details starting with "HTTP 404".
            assertTrue(download("/failure").first.error?.details!!.contains("failure"))
            assertEquals("bad key", download("/error").first.error?.details)
            assertEquals("loadError", download("/cut").first.error?.id)
            assertTrue(download("/none").first.error?.details!!.startsWith("HTTP 404"))
        } finally {
            // Stopping with a delay of 0 frees the port even when an assertion above has failed.
            server.stop(0)
        }
    }
}
