/*
 * Checks the sky cutout step and SkyMaskInferenceServerTask against the loopback sky mask server:
 * a mask for a photo, a queued task's status before its mask, the server's sky_not_found error,
 * retries while the server cannot be reached, and skip and back ending the step. The view model
 * gets the photo, and an optional mask, in beforeOpenView with a callback for the result code and
 * mask. It starts inference on attach and clears inferenceTask when that ends. Each test sets the
 * server's processing time and reachability, and waitFor drives the main looper and its clock
 * while it waits.
 */
package yo.lib.mp.window.edit

import analytics.Analytics
import app.App
import image.ImageData
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import server.LoopbackServers
import server.SkyMaskServer
import wizard.WizardResult
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

@RunWith(RobolectricTestRunner::class)
class SkyCutoutTest {

    /**
     * Each test starts with a reachable server that answers at once, and it waits for
     * App.isModelReady before any test runs.
     */
    @Before
    fun startModel() {
        GeneralSettings.userRootDomain = LoopbackServers.rootDomain
        SkyMaskServer.processingMs = 0
        SkyMaskServer.isAvailable = true
        waitFor { App.isModelReady }
    }

    /** Lets the main looper's clock follow the real one, so that the server's time and the app's agree. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1500) {
            if (condition()) return
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }
        // About 15 seconds of sleeps pass before this fails.
        throw AssertionError("timed out")
    }

    /** A JPEG photo whose top [skyRows] rows are blue sky over green ground. */
    private fun photo(skyRows: Int): ByteArray {
        val image = BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB)
        // Rows above skyRows are blue and the rest green; photo(0) has no sky at all.
        for (y in 0 until 12) for (x in 0 until 16) image.setRGB(x, y, if (y < skyRows) 0x3060F0 else 0x30A020)
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /**
     * Returns the same task, so that asserts can read its error or mask.
     */
    private fun runTask(task: SkyMaskInferenceServerTask): SkyMaskInferenceServerTask {
        task.start()
        waitFor { task.isFinished }
        return task
    }

    @Test
    fun theSkyMaskOfThePhotoComesFromTheServerAndIsHandedOn() {
        val vm = SkyCutoutViewModel()
        var result: Pair<WizardResult.Code, ImageData?>? = null
        // No mask is passed, so attach starts an inference; the callback keeps the code and mask
        // that the step ends with.
        vm.beforeOpenView("p1", ImageData(photo(4), 16, 12), null) { code, mask -> result = code to mask }
        var started: Any? = null
        // Registered before attach, so that the task start is seen.
        vm.onInferenceTaskStart.add { started = it }
        vm.attach()
        assertSame(vm.inferenceTask, started)
        waitFor { vm.inferenceTask == null }

        val mask = ImageIO.read(ByteArrayInputStream(vm.currentMask!!.bytes))
        assertEquals(16, mask.width)
        assertEquals(12, mask.height)
        // Pixel row 1 lies in the 4 sky rows and is fully opaque; row 8 is ground and fully
        // transparent.
        assertEquals(0xFF, mask.getRGB(3, 1) ushr 24)
        assertEquals(0, mask.getRGB(3, 8) ushr 24)
        vm.done()
        assertEquals(WizardResult.Code.DONE, result!!.first)
        // The same mask object that the view model holds is handed on.
        assertSame(vm.currentMask, result!!.second)
        assertTrue(vm.isFinished)
        assertTrue(Analytics.events.containsAll(listOf("server_sky_inference_upload", "server_sky_inference_success")))
        // The app tells the server that it is done with the task.
        waitFor { SkyMaskServer.taskCount == 0 }
    }

    @Test
    fun aBusyServerGivesTheTaskStatusAndTheMaskIsFetchedWhenReady() {
        // A 300 ms processing time makes the server queue the task, so that a status comes before
        // the mask.
        SkyMaskServer.processingMs = 300
        val task = SkyMaskInferenceServerTask(photo(2))
        task.start()
        waitFor { task.inferenceTaskStatus != null }
        assertEquals("queued", task.inferenceTaskStatus!!.status)
        assertTrue(task.inferenceTaskStatus!!.processingTime in 1..300)
        waitFor { task.isFinished }
        assertTrue(task.isSuccess())
        assertNotNull(task.maskByteArray)
        assertTrue(Analytics.events.contains("server_sky_inference_time"))
    }

    @Test
    fun aPhotoWithoutSkyFailsWithTheServersErrorCode() {
        val task = runTask(SkyMaskInferenceServerTask(photo(0)))
        // A photo with no sky rows ends in the inference error, with the server's code as the
        // message and no mask.
        assertEquals(SkyMaskInferenceServerTask.ID_INFERENCE_ERROR, task.error!!.id)
        assertEquals("sky_not_found", task.error!!.message)
        assertNull(task.maskByteArray)
        // The same when the answer comes from polling a queued task.
        SkyMaskServer.processingMs = 50
        assertEquals("sky_not_found", runTask(SkyMaskInferenceServerTask(photo(0))).error!!.message)
    }

    @Test
    fun anUnreachableServerIsTriedAgainUntilItAnswers() {
        // Unreachable, so the first attempt fails with loadError while the task is kept for
        // another try.
        SkyMaskServer.isAvailable = false
        val vm = SkyCutoutViewModel()
        vm.beforeOpenView("p1", ImageData(photo(4), 16, 12), null) { _, _ -> }
        vm.attach()
        waitFor { vm.lastTaskError.value != null }
        assertEquals("loadError", (vm.lastTaskError.value as Exception).let { (it as rs.lib.mp.RsError).id })
        assertNotNull(vm.inferenceTask)
        SkyMaskServer.isAvailable = true
        waitFor { vm.inferenceTask == null }
        // Once the retry succeeds, the error is cleared and the mask is set.
        assertNull(vm.lastTaskError.value)
        assertNotNull(vm.currentMask)
    }

    @Test
    fun skipAndBackEndTheStepWithoutAMask() {
        val vm = SkyCutoutViewModel()
        val codes = ArrayList<Pair<WizardResult.Code, ImageData?>>()
        vm.beforeOpenView("p1", ImageData(photo(4), 16, 12), ImageData(ByteArray(1), 1, 1)) { code, mask -> codes.add(code to mask) }
        // A mask given beforehand is not asked for again.
        vm.attach()
        assertNull(vm.inferenceTask)
        vm.onSkip()
        vm.goBack()
        // Both results carry no mask, although one was given beforehand.
        assertEquals(listOf(WizardResult.Code.DONE to null, WizardResult.Code.BACK to null), codes)
    }
}
