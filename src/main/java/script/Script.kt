package script

import rs.lib.mp.event.Signal

/**
 * A piece of behaviour that runs over time: it is started, ticked while it plays, and finishes by
 * itself or is cancelled. Scripts may run inside a [parent] script: a parent runs one [subScript]
 * at a time, ticks it with itself and passes its play state on to it.
 */
open class Script {
    /** Told when a script has finished. */
    fun interface FinishListener {
        fun onFinish(s: Script)
    }

    var parent: Script? = null
    var isRunning = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    private var play = false
    val onFinishSignal = Signal<Script>()

    /** The script this one runs now, if any. */
    var subScript: Script? = null
        private set

    fun start() {
        // A script can start again after it finished or was cancelled; the flags are cleared for
        // the new run.
        check(!isRunning) { "Script is running already" }
        isRunning = true
        isFinished = false
        isCancelled = false
        doStart()
    }

    /** Advances the script, and then its sub-script, by [deltaMs] while it runs and plays. */
    fun tick(deltaMs: Long) {
        // A script that is paused or stopped does not tick its sub-script either.
        if (!isRunning || !play) return
        doTick(deltaMs)
        subScript?.tick(deltaMs)
    }

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        if (play == value) return
        play = value
        doPlay(value)
        subScript?.setPlay(value)
    }

    /**
     * Runs [script] as this script's sub-script, in place of the one running; [listener] is told
     * when it ends by itself, finished or cancelled, not when it is replaced, stopped or this script ends.
     */
    fun runSubScript(script: Script, listener: FinishListener? = null) {
        // The old sub-script is cancelled first, and its listener is not told.
        stopSubScript()
        subScript = script
        script.parent = this
        script.onFinishSignal.addOnce {
            // Skips the finish of a script that was replaced or stopped, since stopSubScript
            // clears subScript before cancelling it.
            if (subScript !== script) return@addOnce
            subScript = null
            listener?.onFinish(script)
        }
        // Play state is passed on before start, so the sub-script's doStart already sees it.
        script.setPlay(play)
        script.start()
    }

    fun finish() {
        if (!isRunning) return
        // Cleared first, so a finish or cancel reached again from a sub-script or a listener
        // returns at once.
        isRunning = false
        isFinished = true
        // The sub-script ends before this script's doFinish and its listeners run.
        stopSubScript()
        doFinish()
        onFinishSignal.dispatch(this)
    }

    /** Cancels the sub-script, if any, without telling its listener. */
    fun stopSubScript() {
        subScript?.let {
            // Cleared before cancel, so the sub-script's finish handler sees it replaced and stays
            // silent.
            subScript = null
            it.cancel()
        }
    }

    fun cancel() {
        if (!isRunning) return
        // A cancelled script also dispatches onFinishSignal; isCancelled tells the two ends apart.
        isCancelled = true
        finish()
    }

    fun dispose() {
        // doDispose runs even when the script was not running.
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
