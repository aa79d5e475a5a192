/*
 * Drives EraserViewModel through loading, editing and saving landscapes under Robolectric with
 * native graphics, so bitmaps are really encoded and decoded. The load and save helpers install
 * the view model's callbacks, start the asynchronous work and then poll with waitFor, which also
 * advances the main looper so that posted results are delivered. Landscapes are real folders or
 * zip archives in the app's storage, and each test checks its results by reading those files back.
 * The name finder tests set the stored author-landscape counter directly before they start
 * FindLandscapeNameTask.
 */
package eraser.landscape

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import core.AppContext
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import photo.FileLocationUtils
import photo.PhotoData
import rs.lib.mp.json.JsonUtil
import screen.EditorScreen
import ui.ErrorMessage
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.options.GeneralSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EraserTest {
    /**
     * A getter, so each use reads the current application context rather than one captured when
     * the test object was built.
     */
    private val context get() = AppContext.getContext()

    /**
     * Polls up to 1000 times, sleeping 5 ms and then idling the main looper by 5 ms on each try.
     * Work posted back to the main thread therefore runs between checks, and the wait gives up
     * after about five seconds of real time plus looper time.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            if (condition()) return
            Thread.sleep(5)
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS)
        }
        throw AssertionError("timed out")
    }

    /**
     * An 8 by 6 bitmap filled with one colour; 8 is the width the load test expects back from the
     * photo.
     */
    private fun bitmap(color: Int) = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * Quality 100 is passed to every format; PNG ignores it.
     */
    private fun bytes(bitmap: Bitmap, format: Bitmap.CompressFormat) =
        java.io.ByteArrayOutputStream().also { bitmap.compress(format, 100, it) }.toByteArray()

    /** A saved landscape in a folder: its landscape file, photo and mask. */
    private fun landscapeDir(manifest: String): File = File(context.filesDir, "edited").apply {
        mkdirs()
        File(this, "landscape.ywlj").writeText(manifest)
        File(this, "photo.jpg").writeBytes(bytes(bitmap(Color.GREEN), Bitmap.CompressFormat.JPEG))
        File(this, "mask.png").writeBytes(bytes(bitmap(Color.TRANSPARENT), Bitmap.CompressFormat.PNG))
    }

    /**
     * Starts with Unit as a sentinel because null is a valid outcome, meaning a failed load, so
     * only the arrival of the callback ends the wait. Loading must be reported as in progress
     * right after the call and finished once the callback has run.
     */
    private fun EraserViewModel.load(id: String, forSkyEditor: Boolean = true): PhotoData? {
        landscape = PhotoData(LandscapeInfo(id))
        var loaded: Any? = Unit
        onLoaded = { loaded = it }
        loadLandscape(0, forSkyEditor)
        assertTrue(isLoading())
        waitFor { loaded != Unit }
        assertFalse(isLoading())
        return loaded as PhotoData?
    }

    /**
     * Null means no answer yet. A successful or failed save reports through onSaveFinished, while
     * a failed save that closes the editor reports through onBackClick, which is counted here as
     * false.
     */
    private fun EraserViewModel.save(): Boolean? {
        var result: Boolean? = null
        onSaveFinished = { result = it }
        onBackClick = { result = false }
        saveLandscape()
        assertTrue(savingState.value)
        waitFor { result != null }
        assertFalse(savingState.value || isSaving())
        return result
    }

    @Test
    fun aLandscapeIsLoadedWithItsMaskAndSavedInItsFolder() {
        val dir = landscapeDir("{\"name\":\"Lake\",\"views\":[{\"rotation\":90}]}")
        val vm = EraserViewModel()
        // The id is a file URI of the folder, so the folder itself is read rather than a zip
        // archive.
        val landscape = vm.load("file://$dir")!!
        assertEquals(8, landscape.photo!!.width)
        assertEquals(0, Color.alpha(landscape.mask!!.getPixel(1, 1)))
        assertEquals("Lake", landscape.info!!.manifest.name)
        assertEquals(90, landscape.info!!.manifest.defaultView.rotation)

        // Both the mask and the manifest name are changed, so the save must write both files back
        // into the same folder.
        landscape.mask = bitmap(Color.WHITE)
        landscape.info!!.manifest.name = "Lake at dawn"
        assertEquals(true, vm.save())
        assertEquals("Lake at dawn", JsonUtil.getString(JsonUtil.parse(File(dir, "landscape.ywlj").readText()), "name"))
        assertEquals(Color.WHITE, File(dir, "mask.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.getPixel(1, 1))
    }

    @Test
    fun aNewPhotoIsSavedUnderTheFirstFreeNameAndItsSourceFileRemoved() {
        // The local "my" folder, where new photos are saved as numbered zip archives.
        val dir = File(FileLocationUtils(context).getDirPath(FileLocationUtils.DIR_MY_LOCAL))
        dir.mkdirs()
        // p1 is taken, so the first free name is p2, and the stored counter moves to 2.
        File(dir, "p1.zip").writeText("taken")
        val source = File(context.cacheDir, "camera.jpg").apply { writeText("photo") }
        val vm = EraserViewModel()
        // With this flag the save deletes the file at photoUri once the archive is written.
        vm.setParams(Bundle().apply { putBoolean("param_remove_source", true) })
        vm.landscape = PhotoData(LandscapeInfo("#new")).apply {
            photo = bitmap(Color.BLUE)
            mask = bitmap(Color.WHITE)
            photoUri = source.path
        }
        assertEquals(true, vm.save())
        ZipFile(File(dir, "p2.zip")).use { zip ->
            assertEquals("p2", JsonUtil.getString(JsonUtil.parse(zip.getInputStream(zip.getEntry("landscape.ywlj")).reader().readText()), "name"))
            assertNotNull(zip.getEntry("photo.jpg"))
            assertNotNull(zip.getEntry("mask.png"))
        }
        assertEquals(2L, GeneralSettings.savedAuthorLandscapeCounter)
        assertFalse(source.exists())
        // A name once given is not given again, even when its landscape is gone.
        File(dir, "p2.zip").delete()
        // The counter stays at 2 after p2 is deleted, so the next name is p3 and not p2.
        vm.landscape = PhotoData(LandscapeInfo("#new")).apply { photo = bitmap(Color.BLUE) }
        assertEquals(true, vm.save())
        assertTrue(File(dir, "p3.zip").exists())
    }

    @Test
    fun theNameFinderSkipsTakenNamesAndStopsBeforeTheCounterOverflows() {
        val dir = File(FileLocationUtils(context).getDirPath(FileLocationUtils.DIR_MY))
        dir.mkdirs()
        File(dir, "p5.zip").writeText("taken")
        // The counter is 4 and p5 is taken, so the search skips p5 and settles on p6, storing 6 as
        // the found counter.
        GeneralSettings.savedAuthorLandscapeCounter = 4
        val task = FindLandscapeNameTask(FindLandscapeNameTask.createStorage(FileLocationUtils.DIR_MY))
        task.start()
        waitFor { task.isFinished }
        assertEquals("p6", task.getResult())
        assertEquals(6L, task.getFoundCounter())

        // The counter starts one below the largest Long, so the search has no room to go on and
        // fails with the FindAvailableLandscapeName error instead of wrapping to a negative
        // number.
        GeneralSettings.savedAuthorLandscapeCounter = Long.MAX_VALUE - 1
        // Storage type 0 is used here only because the counter alone causes the failure.
        val full = FindLandscapeNameTask(FindLandscapeNameTask.createStorage(0))
        full.start()
        waitFor { full.isFinished }
        assertEquals("FindAvailableLandscapeName", full.error!!.id)
        // Without a folder chosen through the Storage Access Framework there is no "my" folder there.
        assertEquals("Problem accessing my dir", runCatching { MyDirLandscapeStorage() }.exceptionOrNull()!!.message)
    }

    @Test
    fun aFailedLoadGivesNoLandscapeAndAFailedSaveIsReportedAndClosesTheEditor() {
        val vm = EraserViewModel()
        // A folder that does not exist makes the load finish with null rather than throwing.
        assertNull(vm.load("file://${context.filesDir}/missing"))
        // The archive can't be written where a file stands in for its folder.
        val blocker = File(context.filesDir, "blocker").apply { writeText("") }
        vm.landscape = PhotoData(LandscapeInfo("file://$blocker/p1.zip")).apply { photo = bitmap(Color.BLUE) }
        var error: ErrorMessage? = null
        vm.onError = { error = it }
        // The save reports false, and onError gets a message whose text is "Error".
        assertEquals(false, vm.save())
        assertEquals("Error", error!!.text)
    }

    @Test
    fun anAutoMaskedSkyIsEditedOnACopyThatIsSavedOverItsSource() {
        // The view is marked as sky auto-masked, which is what sends navigateToEdit to the sky
        // editor on a copy instead of on the loaded landscape.
        val dir = landscapeDir("{\"name\":\"Hills\",\"views\":[{\"wasSkyAutoMasked\":true,\"horizonLevel\":3.5}],\"orientations\":{\"1\":{\"scale\":2}}}")
        val vm = EraserViewModel()
        val source = vm.load("file://$dir")!!
        var screen: EditorScreen? = null
        vm.onNavigate = { screen = it }
        vm.navigateToEdit()
        assertEquals(EditorScreen.SKY_EDITOR, screen)
        val copy = vm.landscape!!
        // The copy keeps its source and shares the same photo bitmap, while its manifest is
        // rebuilt as a picture that wants a sky, keeping the horizon level and the orientation
        // info.
        assertSame(source, copy.source)
        assertSame(source.photo, copy.photo)
        val manifest = copy.info!!.manifest
        assertEquals("picture", manifest.type)
        assertTrue(manifest.defaultView.wantSky)
        assertEquals(3.5f, manifest.defaultView.horizonLevel)
        assertEquals(JsonObject(mapOf("scale" to kotlinx.serialization.json.JsonPrimitive(2))), manifest.getOrientationInfo(1))

        // Going forward from the rotate screen requests the sky editor again.
        vm.onForward(EditorScreen.ROTATE)
        assertEquals(EditorScreen.SKY_EDITOR, vm.screenRequest.value)
        val state = Bundle()
        // Saving state marks the copy as a pseudo backup and puts the landscape under
        // extra_photo_data; extra_is_saving stays false because no save is running.
        vm.saveState(state, true)
        assertTrue(copy.pseudoBackup)
        @Suppress("DEPRECATION")
        assertEquals("Hills", (state.getParcelable<PhotoData>("extra_photo_data"))!!.info!!.manifest.name)
        assertFalse(state.getBoolean("extra_is_saving"))

        copy.mask = bitmap(Color.WHITE)
        // The copy is saved over its source's folder, so the source's manifest on disk now has
        // wantSky set in its first view.
        assertEquals(true, vm.save())
        assertTrue(JsonUtil.getBoolean(JsonUtil.findElement(JsonUtil.parse(File(dir, "landscape.ywlj").readText()), "views")?.let { (it as kotlinx.serialization.json.JsonArray)[0] }, "wantSky", false))
        // After the save, reverting gives back the very object that was loaded.
        vm.revertToSource()
        assertSame(source, vm.landscape)
    }
}
