package waitscreen

import core.AppEnvironment
import rs.lib.mp.pixi.Container
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.location.LocationManager

/**
 * The screen shown over the landscape while tasks run: a dimmed background with the label and
 * progress of the task it watches. It fades in and out on the renderer's ticks; off a stage it
 * changes at once.
 */
class WaitScreen : Container() {
    /** The thread the screen was made on, the renderer's. */
    val threadController = AppEnvironment.threadControllerOrNull() ?: AppEnvironment.threadController
    var backgroundAlpha = 0f
        private set
    private var watcherTask: CompositeTask? = null
    private var progressView: TaskProgressView? = null
    private var fade: Fade? = null
    /** The locations whose weather the start-up tasks load. */
    var locationManager: LocationManager? = null
        private set

    init {
        // Starts transparent and hidden until it is shown or faded in.
        alpha = 0f
        isVisible = false
    }

    fun interface ChildCallback {
        fun onChildFinished(value: Boolean)
    }

    fun setLocationManager(manager: LocationManager) {
        locationManager = manager
    }

    fun setWatcherTask(task: CompositeTask) {
        watcherTask = task
    }

    /** The task whose label and progress the screen shows. */
    fun activeTask(): Task? = watcherTask

    fun setBackgroundAlpha(value: Float) {
        backgroundAlpha = value
    }

    fun showImmediately() {
        // A running fade is stopped first so its tick cannot change alpha afterwards; its callback
        // gets false.
        stopFade(false)
        alpha = 1f
        isVisible = true
        attachProgress()
    }

    /** Fades to opaque; the callback gets false when another fade cuts this one short. */
    fun fadeIn(callback: ChildCallback) {
        // Made visible and given its progress before the fade, so the fade-in itself is seen.
        isVisible = true
        attachProgress()
        startFade(1f, callback)
    }

    /** Fades out and hides; the callback gets false when another fade cuts this one short. */
    fun fadeOut(callback: ChildCallback) {
        startFade(0f, callback)
    }

    private fun startFade(target: Float, callback: ChildCallback) {
        stopFade(false)
        val stage = stage
        // Off a stage there is no ticker, and at the target there is nothing to animate: both
        // finish at once with true.
        if (stage == null || alpha == target) {
            endFade(target, callback)
            return
        }
        val fade = Fade(target, callback)
        this.fade = fade
        stage.renderer.ticker.onTick.add(fade)
    }

    private fun stopFade(value: Boolean) {
        val fade = fade ?: return
        // Cleared before the callback, so the callback may start a new fade.
        this.fade = null
        stage?.renderer?.ticker?.onTick?.remove(fade)
        fade.callback.onChildFinished(value)
    }

    private fun endFade(target: Float, callback: ChildCallback) {
        alpha = target
        // Only a fade to 0 hides the screen and detaches the progress; a fade in leaves them.
        if (target == 0f) {
            isVisible = false
            progressView?.detach()
        }
        callback.onChildFinished(true)
    }

    private fun attachProgress() {
        // The progress view is made once and reused, and it is attached only while there is a task
        // to show.
        if (stage == null || isDisposed) return
        val view = progressView ?: ProgressView(this).also {
            addChild(it)
            progressView = it
        }
        if (!view.isAttached && activeTask() != null) view.attach()
    }

    override fun doDispose() {
        stopFade(false)
        progressView?.detach()
        super.doDispose()
    }

    private inner class Fade(val target: Float, val callback: ChildCallback) : (Long) -> Unit {
        override fun invoke(deltaMs: Long) {
            // 60 ms of ticks moves alpha by 0.2, so a full fade takes 300 ms.
            val step = deltaMs.toFloat() / FADE_MS
            alpha = if (target > alpha) minOf(target, alpha + step) else maxOf(target, alpha - step)
            if (alpha != target) return
            stage?.renderer?.ticker?.onTick?.remove(this)
            // Cleared before endFade, so a later stopFade does not report this fade a second time.
            fade = null
            endFade(target, callback)
        }
    }

    private class ProgressView(screen: WaitScreen) : TaskProgressView(screen)

    companion object {
        const val FADE_MS = 300f
    }
}
