package script

import rs.lib.mp.event.Signal

/**
 * A piece of behaviour that runs over time: it is started, ticked while it plays, and finishes by
 * itself or is cancelled. Scripts may run inside a [parent] script.
 */
open class Script {
    var parent: Script? = null
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    private var play = false
    val onFinishSignal = Signal<Script>()

    fun start() {
        check(!isRunning) { "Script is running already" }
        isRunning = true
        isFinished = false
        isCancelled = false
        doStart()
    }

    /** Advances the script by [deltaMs] while it runs and plays. */
    fun tick(deltaMs: Long) {
        if (isRunning && play) doTick(deltaMs)
    }

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        doPlay(value)
    }

    fun finish() {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        doFinish()
        onFinishSignal.dispatch(this)
    }

    fun cancel() {
        if (!isRunning) return
        isCancelled = true
        finish()
    }

    fun dispose() {
        cancel()
        doDispose()
    }

    protected open fun doStart() {
    }

    protected open fun doTick(deltaMs: Long) {
    }

    protected open fun doPlay(isPlay: Boolean) {
    }

    protected open fun doFinish() {
    }

    protected open fun doDispose() {
    }
}
