package server

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO

/**
 * Stand-in for the sky-mask inference server (`ml.<root domain>`), served by [LoopbackServers]. A
 * photo posted as the form's "file" to /q_sky_mask becomes a task in the server's store; its mask
 * has the photo's size and covers the pixels whose blue outweighs red and green. The answer is the
 * mask (PNG), or, while the server is slow ([processingMs] above 0, or `queued=1` asked), the task's
 * status, and the mask is then fetched from /q_sky_mask/<task>/<file> once ready. A photo with no
 * such pixel fails with "sky_not_found". /done forgets the task; a server not [isAvailable] answers 503.
 */
object SkyMaskServer {
    private class Job(val photo: BufferedImage, val readyAtMs: Long)

    private val jobs = HashMap<String, Job>()
    private var lastTaskId = 0L
    @Volatile
    var processingMs = 0L
    @Volatile
    var isAvailable = true

    /** Number of tasks the server holds. */
    val taskCount: Int
        get() = synchronized(jobs) { jobs.size }

    fun handle(exchange: HttpExchange, query: Map<String, String>, body: ByteArray) {
        val path = exchange.requestURI.path.removePrefix("/q_sky_mask").trim('/').split('/').filter { it.isNotEmpty() }
        if (!isAvailable) return send(exchange, 503, "text/plain", ByteArray(0))
        if (path.isEmpty() && exchange.requestMethod == "POST") return upload(exchange, query, body)
        val key = path.take(2).joinToString("/")
        if (path.size == 3 && path[2] == "done") {
            synchronized(jobs) { jobs.remove(key) }
            return send(exchange, 200, "application/json", "{\"result\":\"ok\"}".toByteArray())
        }
        val job = synchronized(jobs) { jobs[key] } ?: return send(exchange, 404, "text/plain", ByteArray(0))
        answer(exchange, path[0], path[1], job)
    }

    private fun upload(exchange: HttpExchange, query: Map<String, String>, body: ByteArray) {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        val file = boundary?.let { formFile(body, it) }
        val photo = file?.let { runCatching { ImageIO.read(ByteArrayInputStream(it)) }.getOrNull() }
            ?: return send(exchange, 400, "text/plain", ByteArray(0))
        val delayMs = if (query["queued"] == "1") maxOf(processingMs, 1L) else processingMs
        val taskId = synchronized(jobs) { ++lastTaskId }.toString()
        val fileId = UUID.randomUUID().toString()
        val job = Job(photo, System.currentTimeMillis() + delayMs)
        synchronized(jobs) { jobs["$taskId/$fileId"] = job }
        exchange.responseHeaders.add("X-Task-ID", taskId)
        exchange.responseHeaders.add("X-File-ID", fileId)
        answer(exchange, taskId, fileId, job)
    }

    private fun answer(exchange: HttpExchange, taskId: String, fileId: String, job: Job) {
        val waitMs = job.readyAtMs - System.currentTimeMillis()
        if (waitMs > 0) return sendStatus(exchange, taskId, fileId, "queued", null, waitMs)
        val startMs = System.currentTimeMillis()
        val mask = skyMask(job.photo) ?: return sendStatus(exchange, taskId, fileId, "failed", "sky_not_found", 0)
        val png = ByteArrayOutputStream().also { ImageIO.write(mask, "png", it) }.toByteArray()
        exchange.responseHeaders.add("X-Task-Processing-Time", (System.currentTimeMillis() - startMs).toString())
        send(exchange, 200, "image/png", png)
    }

    /** The mask of the photo's sky, or null when the photo has none. */
    private fun skyMask(photo: BufferedImage): BufferedImage? {
        val mask = BufferedImage(photo.width, photo.height, BufferedImage.TYPE_INT_ARGB)
        var found = false
        for (y in 0 until photo.height) for (x in 0 until photo.width) {
            val rgb = photo.getRGB(x, y)
            val blue = rgb and 0xFF
            if (blue > (rgb shr 16 and 0xFF) && blue > (rgb shr 8 and 0xFF)) {
                mask.setRGB(x, y, -1)
                found = true
            }
        }
        return if (found) mask else null
    }

    private fun sendStatus(exchange: HttpExchange, taskId: String, fileId: String, status: String, errorCode: String?, waitMs: Long) {
        val error = errorCode?.let { ",\"error_code\":\"$it\"" } ?: ""
        val json = "{\"task_id\":$taskId,\"file_id\":\"$fileId\",\"status\":\"$status\"$error,\"estimated_processing_time_in_milliseconds\":$waitMs}"
        send(exchange, 200, "application/json", json.toByteArray())
    }

    /** The bytes of the multipart form's "file" part. */
    private fun formFile(body: ByteArray, boundary: String): ByteArray? {
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("name=\"file\"") } ?: return null
        return part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
