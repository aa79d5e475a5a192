// Stand-in for the GL renderer: it owns a thread with its controller, a ticker that ticks that
// thread once a frame, the stage, a task queue and the texture manager. It draws nothing.
package rs.lib.mp.pixi

import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController

/**
 * The renderer. By default it runs on a thread of its own; all its work is done on
 * [threadController]'s thread. It ticks from its creation until it is paused or disposed.
 */
class PixiRenderer(val threadController: ThreadController = createThread()) {
    val ticker = Ticker(threadController)
    val textureManager = TextureManager()
    private val taskQueue = TaskQueue()
    private var stage: Stage? = null
    private var disposed = false
    private var paused = false

    init {
        ticker.start()
    }

    fun getStage(): Stage? = stage

    internal fun setStage(stage: Stage?) {
        this.stage = stage
    }

    fun taskQueue(): TaskQueue = taskQueue

    fun isDisposed(): Boolean = disposed

    fun isPaused(): Boolean = paused

    /** A paused renderer does not tick. */
    fun setPaused(value: Boolean) {
        paused = value
        if (value) ticker.stop() else ticker.start()
    }

    /** Asks for the next frame to be drawn. */
    fun requestRender() {
    }

    fun dispose() {
        if (disposed) return
        disposed = true
        threadController.post {
            ticker.stop()
            stage?.dispose()
            threadController.dispose()
        }
    }

    companion object {
        private var count = 0

        @Synchronized
        private fun createThread(): ThreadController {
            val thread = HandlerThread("renderer-" + count++)
            thread.start()
            return ThreadController(thread.looper, thread.name)
        }
    }
}

/**
 * Ticks once a frame on the renderer thread, with the milliseconds since the previous tick.
 */
class Ticker(private val threadController: ThreadController) {
    val onTick = Signal<Long>()
    var isRunning = false
        private set
    private val handler = Handler(threadController.looper)
    private var lastMs = 0L
    private val frame = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            val delta = now - lastMs
            lastMs = now
            handler.postDelayed(this, FRAME_MS)
            onTick.dispatch(delta)
        }
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        lastMs = SystemClock.uptimeMillis()
        handler.postDelayed(frame, FRAME_MS)
    }

    fun stop() {
        isRunning = false
        handler.removeCallbacks(frame)
    }

    companion object {
        const val FRAME_MS = 16L
    }
}

/**
 * Runs the renderer's tasks one after another; [onTaskStartSignal] tells when each has started.
 */
class TaskQueue {
    val onTaskStartSignal = Signal<Event>()
    private val queue = ArrayDeque<Task>()
    private var running: Task? = null

    fun add(task: Task) {
        queue.addLast(task)
        startNext()
    }

    fun runningTask(): Task? = running

    private fun startNext() {
        if (running != null) return
        val task = queue.removeFirstOrNull() ?: return
        running = task
        task.onFinishSignal.addOnce {
            running = null
            startNext()
        }
        task.start()
        if (task.isRunning) onTaskStartSignal.dispatch(Event("taskStart"))
    }
}
