/*
 * Checks SpineLoadTask against fake skeleton files in a temporary directory, read either from a
 * folder or from a zip. Tasks are started together and the main looper is pumped until all of them
 * finish. Two tasks for the same files share one load: each gets its own object, with equal hash
 * and the same texture. A missing skeleton fails with fileNotFound and one that is too small
 * cancels the task. A later request with a valid file loads again, so failed loads are not kept.
 */
package rs.lib.mp.spine

import android.os.Looper
import core.AppEnvironment
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.PixiRenderer

@RunWith(RobolectricTestRunner::class)
class SpineLoadTaskTest {
    private val renderer = PixiRenderer(AppEnvironment.threadController)
    private val dir = Files.createTempDirectory("spine").toFile()
    /**
     * Byte sizes of the fake files. A 64-byte skeleton loads, while the 16-byte one below is
     * treated as too small.
     */
    private val files = mapOf("man.atlas" to 8, "man.png" to 8, "man.skel" to 64)

    private fun load(folder: String, skel: String = "man.skel") = SpineLoadTask(renderer, folder, "man", arrayOf(skel))

    /**
     * Every task is started before the looper is pumped, so two loads of the same files are in
     * flight at once, as the shared-load check needs.
     */
    private fun run(vararg tasks: SpineLoadTask) {
        tasks.forEach { it.start() }
        repeat(1000) {
            if (tasks.all { it.isFinished }) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        throw AssertionError("not finished")
    }

    @Test
    fun loadsFromFolderOrZipAndSharesOneLoadForTheSameFiles() {
        files.forEach { (name, size) -> File(dir, name).writeBytes(ByteArray(size)) }
        val first = load(dir.path)
        val second = load(dir.path)
        run(first, second)
        assertNotNull(first.obj)
        // Distinct objects with an equal hash and the same texture show they came from a single
        // load.
        assertNotSame(first.obj, second.obj)
        assertEquals(first.obj!!.hash, second.obj!!.hash)
        assertEquals(first.obj!!.texture, second.obj!!.texture)

        // The zip repeats the folder's entries with the same names and sizes.
        val zip = File(dir, "man.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            files.forEach { (name, size) -> out.putNextEntry(ZipEntry(name)); out.write(ByteArray(size)) }
        }
        val fromZip = SpineLoadTask(PixiRenderer(AppEnvironment.threadController), zip.path, "man", arrayOf("man.skel"))
        run(fromZip)
        assertTrue(fromZip.isSuccess() && fromZip.obj != null)
    }

    @Test
    fun missingOrTooSmallSkeletonFailsAndALaterRequestLoadsAgain() {
        File(dir, "man.atlas").writeBytes(ByteArray(8))
        File(dir, "man.png").writeBytes(ByteArray(8))
        val missing = load(dir.path)
        run(missing)
        assertEquals("fileNotFound", missing.error?.id)

        File(dir, "man.skel").writeBytes(ByteArray(16))
        val small = load(dir.path)
        run(small)
        // A 16-byte skeleton ends the task as cancelled rather than with an error, and with no
        // object.
        assertTrue(small.isCancelled)
        assertNull(small.obj)

        File(dir, "man.skel").writeBytes(ByteArray(64))
        val again = load(dir.path)
        run(again)
        assertTrue(again.isSuccess() && again.obj != null)
    }
}
