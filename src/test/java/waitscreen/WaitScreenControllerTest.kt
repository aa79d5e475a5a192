/*
 * Tests WaitScreenController and WaitScreen against a PixiRenderer, moving time forward by idling
 * the main looper. Each test instance attaches a fresh controller whose screen has been put on a
 * new Stage. The first test covers the fade-in, the task label and progress mirrored on screen,
 * and the fade-out. The second covers a TaskProgressView that moves its label listener to a new
 * task and drops it on detach. The third covers tasks that come from the renderer's queue, tasks
 * already finished, and a task that never ends.
 */
package waitscreen

import core.AppEnvironment
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.EmptyTask
import text.LabelIcon
import ui.ProgressBar

@RunWith(RobolectricTestRunner::class)
class WaitScreenControllerTest {
    private val renderer = PixiRenderer(AppEnvironment.threadController)
    private val controller = WaitScreenController(renderer).also {
        Stage(renderer).addChild(it.screen)
        it.attach()
    }
    private val screen = controller.screen

    /**
     * Runs the main looper forward by ms, which drives both the fades and the stuck check.
     */
    private fun frames(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /**
     * Expects the screen to have exactly one container child holding exactly one view of the type;
     * single throws if there are none or several.
     */
    private fun <T> view(type: Class<T>): T = (screen.children.single() as Container).children.filterIsInstance(type).single()

    @Test
    fun fadesInFollowsTheTaskAndFadesOutWhenDone() {
        val events = ArrayList<String>()
        controller.onStartSignal.add { events.add("start") }
        controller.onFinishSignal.add { events.add("finish") }
        val task = EmptyTask().apply { label = "Loading landscape" }
        controller.addTask(task)
        // 400 ms covers the whole fade-in, so alpha is 1 and the task has been started.
        frames(400)
        assertEquals(1f, screen.alpha)
        assertTrue(task.isRunning)
        assertEquals("Loading landscape", view(LabelIcon::class.java).text)

        task.label = "Loading textures"
        task.progress(30, 120)
        frames(20)
        assertEquals("Loading textures", view(LabelIcon::class.java).text)
        // 30 out of 120 is 25 percent, so the bar shows 25.
        assertEquals(25f, view(ProgressBar::class.java).progress)

        task.done()
        frames(400)
        assertEquals(0f, screen.alpha)
        // After the fade-out the screen is hidden and the controller stopped. Each signal fired
        // once, start before finish.
        assertFalse(screen.isVisible || controller.isRunning)
        assertEquals(listOf("start", "finish"), events)
    }

    @Test
    fun labelFollowsTheTaskTheProgressViewIsChangedTo() {
        val first = CompositeTask()
        val waitScreen = WaitScreen().also { Stage(renderer).addChild(it) }
        waitScreen.setWatcherTask(first)
        waitScreen.showImmediately()
        val view = waitScreen.children.filterIsInstance<TaskProgressView>().single()
        val next = CompositeTask()
        waitScreen.setWatcherTask(next)
        // changeTask is given both the new task and the old one, so the view can move its label
        // listener from first to next.
        view.changeTask(next, first)
        next.label = "Loading textures"
        assertEquals("Loading textures", view.children.filterIsInstance<LabelIcon>().single().text)
        view.detach()
        // After detach, neither task keeps a label listener from the view.
        assertFalse(first.onLabelChangeSignal.hasListeners() || next.onLabelChangeSignal.hasListeners())
    }

    @Test
    fun rendererQueueTasksShowAtOnceFinishedOnesNotAtAllAndAStuckOneIsReported() {
        // A task that is already done never starts the controller, so nothing is shown.
        controller.addTask(EmptyTask().apply { start(); done() })
        assertFalse(controller.isRunning)

        controller.setStuckCheckEnabled(true)
        // A task added to the renderer's queue shows the screen fully after only 20 ms, with no
        // fade to wait for.
        renderer.taskQueue().add(EmptyTask())
        frames(20)
        assertEquals(1f, screen.alpha)
        // The EmptyTask is never finished, so after 21 s with the stuck check on, a WaitScreen
        // stuck message is logged.
        frames(21000)
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("WaitScreen stuck") })
    }
}
