/*
 * Decides when the wait screen appears and disappears around tasks. addTask puts each unfinished
 * task into a watcher CompositeTask and starts it either at once or after the screen has faded in.
 * After attach, tasks starting in the renderer's task queue are also routed through addTask. When
 * the watcher finishes, a check deferred three rounds later fades the screen out if the watcher is
 * empty, and the finished fade dispatches onFinishSignal. With the stuck check enabled, each
 * watcher start arms a 20-second timer that reports the screen as stuck unless the watcher
 * finishes first.
 */
package waitscreen

import core.AppEnvironment
import core.DebugFlags
import core.LogDump
import core.Logger
import core.RsRunnable
import landscape.tasks.ErrorLog
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.MessageQueue
import time.Timer
import waitscreen.WaitScreen.ChildCallback
import yo.lib.mp.model.YoModel

class WaitScreenController(private val renderer: PixiRenderer) {
    private var running = false
    @JvmField
    var onStartSignal = Signal<Any?>()
    @JvmField
    var onFinishSignal = Signal<Any?>()
    @JvmField
    var name: String = "empty"
    val screen = WaitScreen()
    private val watcherTask = CompositeTask().apply {
        this.name =
            "WatcherTask, " + this@WaitScreenController.name
        this.isWatcher = true
    }
    private val watcherCallback: (TaskEvent) -> Unit = ::startStuckTimer
    private val finishListener = EventListener<TaskEvent> { _ ->
        timer?.stop()
        timer = null
        scheduleHideCheck()
    }

    // The empty check runs only after three rounds of the deferrer.
    private fun scheduleHideCheck() {
        val deferrer = checkNotNull(AppEnvironment.threadControllerOrNull()?.deferrer())
        deferrer.reset()
        deferrer.defer { deferredHideStep1(deferrer) }
    }

    private fun deferredHideStep1(deferrer: MessageQueue) {
        deferrer.defer { deferredHideStep2(deferrer) }
    }

    private fun deferredHideStep2(deferrer: MessageQueue) {
        deferrer.defer { hideIfEmpty() }
    }

    private fun hideIfEmpty() {
        if (screen.isDisposed) return
        // A task may join the watcher during the deferred rounds; then the screen stays.
        if (watcherTask.children.size != 0) return
        screen.fadeOut(hideCallback)
    }

    private val hideCallback = HideCallback()
    private var stuckCheckEnabled = false
    private var timer: Timer? = null
    private var attached = false

    private fun hide() {
        // The running flag makes show and hide idempotent: a repeated call only logs and
        // dispatches nothing.
        if (!this.running) {
            Logger.info("WaitScreenController.onFinish(), not running, name=" + this.name)
            return
        }
        this.running = false
        onFinishSignal.dispatch(null)
    }

    private fun show() {
        if (this.running) {
            Logger.info("WaitScreenController.onStart(), already running, name=" + this.name)
            return
        }
        this.running = true
        onStartSignal.dispatch(null)
    }


    // Reports the wait screen as stuck when the watcher task is still running after 20 seconds.
    private fun startStuckTimer(event: TaskEvent) {
        if (!this.stuckCheckEnabled) return
        var timer = this.timer
        if (timer == null) {
            // A single-tick 20000 ms timer is made lazily and reused for each watcher start until
            // the finish listener drops it.
            timer = Timer(20 * 1000L, 1)
            timer.onTick.add(StuckTimerListener())
            this.timer = timer
        }
        timer.start()
    }

    fun addTask(task: Task, immediate: Boolean = false) {
        var immediate = immediate
        // While the renderer is paused, the fade path is skipped and the task is added at once.
        if (renderer.isPaused()) {
            immediate = true
        }
        // A finished task neither shows the screen nor joins the watcher.
        if (task.isFinished) return
        if (!this.running) {
            show()
        }
        if (immediate) {
            screen.showImmediately()
            // The task joins the watcher before TaskStarter runs, so the hide check counts it even
            // before it starts.
            watcherTask.add(task)
            screen.threadController.post(TaskStarter(task))
        } else {
            screen.fadeIn(PendingTaskCallback(task))
        }
    }

    fun dispose() {
        screen.dispose()
        renderer.taskQueue().onTaskStartSignal.remove(taskStartListener)
        // The watcher is cancelled only after attach has run.
        if (this.attached) {
            watcherTask.cancel()
            watcherTask.onFinishSignal.remove(this.finishListener)
        }
        var timer = this.timer
        if (timer != null) {
            if (timer.isRunning) {
                timer.stop()
            }
            this.timer = null
        }
    }

    val isRunning: Boolean
        get() = this.running

    fun setStuckCheckEnabled(value: Boolean) {
        this.stuckCheckEnabled = value
    }

    fun attach() {
        this.attached = true
        screen.setLocationManager(YoModel.locationManager)
        renderer.taskQueue().onTaskStartSignal.add(taskStartListener)

    }


    private inner class TaskStarter(private val task: Task) : RsRunnable {
        override fun run() {
            if (task.isCancelled) {
                // Removing the cancelled task lets the watcher become empty so the screen can be
                // hidden.
                watcherTask.remove(task)
                return
            }
            task.threadController.post { startTask(task) }
        }

        private fun startTask(t: Task) {
            // Skips a task that was started elsewhere or finished while the post was queued.
            if (t.isFinished || t.isRunning) {
                return
            }
            t.start()
        }
    }


    private inner class PendingTaskCallback(val task: Task) : ChildCallback {
        override fun onChildFinished(value: Boolean) {
            if (!task.isCancelled && !task.isFinished) {
                // The task is expected only once the fade-in has left the screen fully opaque;
                // anything else is logged.
                if (screen.alpha != 1f) {
                    ErrorLog.logException(IllegalStateException("unexpected condition, this.name=" + name))
                }
                watcherTask.add(task)
                if (!task.isRunning) {
                    task.start()
                }
            }
            // If the task was cancelled or finished during the fade-in and nothing else is
            // watched, the screen fades straight back out.
            if (watcherTask.children.size == 0) {
                screen.fadeOut(hideCallback)
            }
        }
    }

    private inner class StuckTimerListener : EventListener<Timer> {
        override fun onEvent(value: Timer) {
            val text =
                """
     WaitScreen stuck, myWatcherTask...
     $watcherTask
     log...
     ${LogDump.dump()}
     """.trimIndent()
            // logErrors wins and only logs; otherwise throwErrors throws, and with neither set the
            // dump goes to ErrorLog.
            if (DebugFlags.logErrors) {
                Logger.info(text)
                return
            }
            if (DebugFlags.throwErrors) {
                throw RuntimeException(text)
            }
            ErrorLog.putString("text", text)
            ErrorLog.logException(IllegalStateException("WaitScreen stuck"))
        }
    }


    private class TaskFinishListener(val task: Task) : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            // The listener removes itself on the first finish event and does nothing else.
            task.onFinishSignal.remove(this)
        }

    }

    private inner class HideCallback : ChildCallback {
        override fun onChildFinished(value: Boolean) {
            // Only a callback value of true ends the run and dispatches onFinishSignal.
            if (!value) return
            hide()
        }
    }

    private inner class ShowTaskRunnable(val task: Task) : RsRunnable {
        override fun run() {
            // The task can finish before this posted runnable runs; then the screen is not shown
            // for it.
            if (task.isFinished) {
                return
            }
            addTask(task, true)
        }
    }

    private val taskStartListener = EventListener { event: Event ->
        val task = renderer.taskQueue().runningTask() ?: throw IllegalStateException("Required value was null.")
        screen.threadController.post(ShowTaskRunnable(task))
        val taskFinishListener = TaskFinishListener(task)
        task.onFinishSignal.add(taskFinishListener)
    }

    init {
        this.screen.setWatcherTask(this.watcherTask)
        // Watcher start arms the stuck timer; watcher finish clears it and schedules the hide
        // check.
        watcherTask.onStartSignal.add(watcherCallback)
        watcherTask.onFinishSignal.add(finishListener)
        this.screen.setBackgroundAlpha(0.3f)
        this.screen.isVisible = true
        screen.invalidate()
    }

}
