package script

import rs.lib.mp.pixi.Ticker

/**
 * Finishes once [delayMs] have passed while it plays. The time is counted on the ticks of its
 * ticker when one is set, otherwise on the ticks it gets from its parent.
 */
class DelayScript(val delayMs: Long) : Script() {
    private var ticker: Ticker? = null
    private var elapsedMs = 0L
    /**
     * Ticks from its own ticker count only while the script plays, like ticks from the parent.
     */
    private val onTick: (Long) -> Unit = { if (isPlay()) advance(it) }

    fun setTicker(value: Ticker?) {
        // The listener moves to the new ticker only while running; otherwise doStart adds it.
        if (isRunning) ticker?.onTick?.remove(onTick)
        ticker = value
        if (isRunning) value?.onTick?.add(onTick)
    }

    override fun doStart() {
        elapsedMs = 0
        ticker?.onTick?.add(onTick)
        // A zero or negative delay finishes on start.
        if (delayMs <= 0) finish()
    }

    override fun doTick(deltaMs: Long) {
        // With a ticker set, the parent's ticks are ignored so time is not counted twice.
        if (ticker == null) advance(deltaMs)
    }

    private fun advance(deltaMs: Long) {
        elapsedMs += deltaMs
        if (elapsedMs >= delayMs) finish()
    }

    override fun doFinish() {
        ticker?.onTick?.remove(onTick)
    }
}
