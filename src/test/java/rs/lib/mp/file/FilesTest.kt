package rs.lib.mp.file

import core.AppContext
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    /**
     * Registering the Robolectric application as the app context at construction makes each test
     * run against that application's cache directory.
     */
    private val app = RuntimeEnvironment.getApplication().also { AppContext.setContext(it) }

    @Test
    fun platformPathsAndAssets() {
        assertEquals(app.cacheDir.absolutePath, PlatformPaths.cacheDirPath)
        // Only the prefixed form of an existing asset answers true; a bare path and a missing
        // prefixed file both answer false.
        assertTrue(PlatformPaths.existsInAssets("assets://images/android-logo-mask.png"))
        assertFalse(PlatformPaths.existsInAssets("images/none.png"))
        assertFalse(PlatformPaths.existsInAssets("assets://none.png"))
    }

    @Test
    fun cleanerDeletesWhatItCanAndReportsFailure() {
        val dir = File(app.cacheDir, "d")
        val sub = File(dir, "sub").apply { mkdirs() }
        val inner = File(sub, "x").apply { writeText("") }
        val file = File(dir, "f").apply { writeText("") }
        // listFiles is overridden so the non-empty subdirectory is handed over before the plain
        // file. The file is still expected gone, so the cleaner goes on past the failed deletion
        // of sub.
        val subFirst = object : LocalFile(dir.path) {
            override fun listFiles() = arrayOf(LocalFile(sub.path), LocalFile(file.path))
        }
        assertFalse(DirectoryCleaner.deleteContents(subFirst))
        assertFalse(file.exists())
        // Emptying sub lets a second pass remove it, so the whole directory cleans and the call
        // returns true.
        inner.delete()
        assertTrue(DirectoryCleaner.deleteContents(LocalFile(dir.path)))
        assertEquals(0, dir.list()!!.size)
        // A directory that doesn't exist counts as already clean.
        assertTrue(DirectoryCleaner.deleteContents(LocalFile(dir.path, "missing")))
    }
}
