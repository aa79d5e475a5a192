/*
 * Exercises WeatherStage and the tasks that feed it textures: input dispatch, shared textures
 * released on dispose, and an appdata texture download that fails, is retried and can be reloaded.
 * Tasks are driven to completion by await, which pumps the main looper, because their results are
 * posted there. The download test first starts the model so that appdata requests reach the
 * loopback server, which serves only the paths the test puts into it.
 */
package landscape

import android.os.Looper
import core.AppEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.task.Task
import server.LoopbackServers
import ui.UiFocusManager
import yo.lib.mp.model.startModel

@RunWith(RobolectricTestRunner::class)
class WeatherStageTest {
    private val renderer = PixiRenderer(AppEnvironment.threadController)
    private val stage = WeatherStage(renderer)

    /**
     * Returns the task itself so calls can chain, as in task.await().isSuccess().
     */
    private fun <T : Task> T.await(): T {
        repeat(1000) {
            if (isFinished) return this
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        throw AssertionError("$this did not finish")
    }

    @Test
    fun inputGoesToTheFocusedControlUnlessTheStageConsumesIt() {
        // Building a stage makes it the instance that getInstance returns.
        assertSame(stage, WeatherStage.getInstance())
        val focused = ArrayList<String>()
        (stage.getUiManager().getFocusManager() as UiFocusManager).onFocusedEvent.add { focused.add(it.type) }
        stage.getEventDispatcher().add { if (it.type == "back") it.consumed = true }
        // The stage does not consume "down", so handleEvent returns false and the focus manager
        // gets the event.
        assertFalse(stage.handleEvent(InputEvent("down"), 0))
        // The dispatcher listener consumes "back", so it returns true and the focused control
        // never sees it; only "down" is recorded.
        assertTrue(stage.handleEvent(InputEvent("back"), 0))
        assertEquals(listOf("down"), focused)
    }

    @Test
    fun sharedTexturesLoadOnceAndAreReleasedWithTheStage() {
        val repo = stage.textureRepo
        repo.repoTask.start()
        // One idle of the main looper is enough here for the repository task to succeed.
        ShadowLooper.idleMainLooper()
        assertTrue(repo.repoTask.isSuccess())
        val star = repo.starTextureTask.requireTexture()
        stage.dispose()
        // Disposing the stage releases the star texture and disposes both the icon set and the
        // weather icon picker.
        assertTrue(star.isReleased && stage.iconSet.isDisposed && stage.weatherIconPicker.isDisposed)
    }

    @Test
    fun appdataTextureIsDownloadedRetriedAndReloadable() {
        // The app points its data server at the root domain when the model starts.
        startModel()
        val task = AppdataTextureDownloadTask(renderer, "icons", 7)
        // Flag value 4 is checked again on the reload task, which must inherit it.
        task.setFlags(4)
        task.start()
        assertTrue(task.await().error!!.details!!.startsWith("HTTP 404"))

        // Only after this put does the server have content for /icons/7, so the retry succeeds
        // where the first run got a 404.
        LoopbackServers.putAppdata("/icons/7", byteArrayOf(1, 2, 3))
        task.errorRetryCallback.onRetry(true, true)
        assertTrue(task.await().isSuccess())
        val texture = task.requireTexture()
        assertTrue(texture.path.endsWith("appdata/icons/7"))

        // a lost texture is loaded again into the same texture
        val reload = checkNotNull(texture.taskFactory).create()
        assertSame(texture, reload.texture)
        assertEquals(4, reload.getFlags())
        reload.start()
        assertTrue(reload.await().isSuccess())
        assertNotNull(reload.texture)
    }
}
