/*
 * Loads landscapes through LandscapeClassLoadTask, whose work has to start on the renderer's
 * thread while its results are delivered on the main looper. The onRenderer helper posts a block
 * to the renderer thread, waits for it, then keeps pumping the main looper until the given task
 * finishes and returns the block's result or rethrows its exception. The tests register factories
 * in the context's landscape registry: an unknown id falls back to the village, a cancel after
 * setup disposes the landscape, and an unknown id with no village registered throws.
 */
package landscape2

import android.os.Looper
import java.util.concurrent.CountDownLatch
import landscape.Landscape
import landscape.WeatherStage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import render.LandscapeContext
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.EmptyTask
import scene.landscape.LandscapeScene
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.ServerLocationInfo

@RunWith(RobolectricTestRunner::class)
class LandscapeClassLoadTaskTest {
    private val renderer = PixiRenderer()
    private val context = LandscapeContext(renderer)

    /** Runs [block] on the renderer's thread, then lets [task] run until it finishes. */
    private fun <T> onRenderer(task: () -> LandscapeClassLoadTask?, block: () -> T): T {
        var result: Result<T>? = null
        val ran = CountDownLatch(1)
        renderer.threadController.post { result = runCatching(block); ran.countDown() }
        ran.await()
        // When task() is null the condition is false, so nothing is pumped; otherwise the looper
        // is idled up to 1000 times while the task is still running.
        repeat(1000) { if (task()?.isFinished == false) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) } }
        return result!!.getOrThrow()
    }

    @Test
    fun unknownIdLoadsTheDefaultVillage() {
        // The model's load fills the location cache first.
        repeat(1000) { if (!app.App.isModelReady) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) } }
        val info = LocationInfo(ServerLocationInfo(JsonUtil.parseObject("""{"id":"us","country_id":"us"}""")))
        LocationInfoCache.map["us"] = info
        // The context needs a selected location with a cached info, here one for country "us".
        context.setLocation(Location(LocationManager(), "test").also { it.select(info.id) })
        // Only the village id is registered, so the unknown id below can only resolve to it.
        context.getLandscapeRegistry().register(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE) { LandscapeScene() }
        var task: LandscapeClassLoadTask? = null
        onRenderer({ task }) {
            // A stage is created on the renderer thread before the task is started there.
            WeatherStage(renderer)
            task = LandscapeClassLoadTask(context, "com.yowindow.unknown").also { it.start() }
        }
        val village = task!!.landscape as LandscapeScene
        assertTrue(task!!.isSuccess())
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE, task!!.landscapeId)
        // The manifest name and folder show the village was loaded from the bundled assets, and
        // its life object points back at the same scene.
        assertEquals("Village" to "assets://landscape/village", village.getInfo()!!.manifest.name to village.dirPath)
        // The village was built in its load.
        assertEquals(village, village.life.landscape)
    }

    @Test
    fun cancelAfterSetupDisposesAndAnUnknownDefaultThrows() {
        val landscape = object : Landscape() {
            // The preload adds only an empty task, so setup finishes quickly and the test can
            // cancel right after it.
            override fun doPreload(parent: CompositeTask) = parent.add(EmptyTask())
        }
        context.getLandscapeRegistry().register(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE) { landscape }
        var task: LandscapeClassLoadTask? = null
        onRenderer({ null }) { task = LandscapeClassLoadTask(context, NativeLandscapeIds.ID_LANDSCAPE_VILLAGE).also { it.start() } }
        // The info is set once setup has run; the cancel is issued only after that point.
        repeat(1000) { if (landscape.getInfo() == null) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) } }
        onRenderer({ task }) { task!!.cancel() }
        assertTrue(task!!.isCancelled && landscape.isDisposed())

        // A fresh context has no village registered, so the fallback fails and start throws an
        // IllegalStateException.
        val error = onRenderer({ null }) { runCatching { LandscapeClassLoadTask(LandscapeContext(renderer), "com.yowindow.unknown").start() }.exceptionOrNull() }
        assertTrue(error is IllegalStateException && error.message!!.startsWith("landscape not found"))
    }
}
