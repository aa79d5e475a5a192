/*
 * Runs a LandscapeScene inside a GameWindow over simulated time and watches the passers-by it
 * adds. Each step idles the main looper by 100 ms, asserts that at most one figure is on screen,
 * counts a crossing whenever a new figure appears and makes the window speak while one is present.
 * Hiding the window must clear the scene within a minute of looper time.
 */
package lanrivio

import core.AppEnvironment
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiRenderer
import sound.SoundPlayer
import stage.GameContext
import stage.GameModel
import stage.GameView
import stage.GameWindow
import stage.SceneWeather

@RunWith(RobolectricTestRunner::class)
class LandscapeSceneTest {

    @Test
    fun passersByCrossOneAtATimeSpeakWithPanAndStopWhenHidden() {
        val renderer = PixiRenderer(AppEnvironment.threadController)
        val weather = SceneWeather().apply { soundPlayer = SoundPlayer() }
        // notable date 1 by day: skeletons, and short delays between the passers-by
        weather.day.notableDate = 1
        // A model 20 wide inside a 400 wide viewport; with the scene at x 100 this gives the pan
        // of -0.5 checked below.
        val model = GameModel(weather, Container()).apply { width = 20f; viewportWidth = 400f }
        val view = GameView(GameContext(renderer.ticker), model)
        // The view needs children named Skeleton and CatShadow for the scene to use.
        listOf("Skeleton", "CatShadow").forEach { n -> view.addChild(DisplayObject().apply { name = n; width = 10f }) }
        val window = GameWindow(view)
        val scene = LandscapeScene(window).apply { x = 100f; width = 400f; height = 300f }
        window.setActive(true)

        val played = weather.soundPlayer!!.played
        var crossings = 0
        var previous: DisplayObject? = null
        // At most 3000 steps of 100 ms, so about five minutes of looper time before giving up.
        for (i in 0 until 3000) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            assertTrue(scene.children.size <= 1)
            val figure = scene.children.firstOrNull()
            // Identity comparison, so only a different figure object counts as a new crossing.
            if (figure != null && figure !== previous) crossings++
            previous = figure
            if (figure != null) window.speech(false)
            // Stops once a sound has played and at least two figures have crossed.
            if (played.isNotEmpty() && crossings > 1) break
        }
        // only the person and the cat speak, panned by where the scene is in the viewport
        assertTrue(played[0], played[0].matches(Regex("core/(man|woman|cat)_\\w+ 1.0 -0.5 0")))

        window.hide()
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        assertEquals(0, scene.children.size)
    }
}
