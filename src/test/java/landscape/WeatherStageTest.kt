package landscape

import core.AppEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.InputEvent
import rs.lib.mp.pixi.PixiRenderer
import ui.UiFocusManager

@RunWith(RobolectricTestRunner::class)
class WeatherStageTest {
    private val stage = WeatherStage(PixiRenderer(AppEnvironment.threadController))

    @Test
    fun inputGoesToTheFocusedControlUnlessTheStageConsumesIt() {
        assertSame(stage, WeatherStage.getInstance())
        val focused = ArrayList<String>()
        (stage.getUiManager().getFocusManager() as UiFocusManager).onFocusedEvent.add { focused.add(it.type) }
        stage.getEventDispatcher().add { if (it.type == "back") it.consumed = true }
        assertFalse(stage.handleEvent(InputEvent("down"), 0))
        assertTrue(stage.handleEvent(InputEvent("back"), 0))
        assertEquals(listOf("down"), focused)
    }

    @Test
    fun sharedTexturesLoadOnceAndAreReleasedWithTheStage() {
        val repo = stage.textureRepo
        repo.repoTask.start()
        ShadowLooper.idleMainLooper()
        assertTrue(repo.repoTask.isSuccess())
        val star = repo.starTextureTask.requireTexture()
        stage.dispose()
        assertTrue(star.isReleased && stage.iconSet.isDisposed && stage.weatherIconPicker.isDisposed)
    }
}
