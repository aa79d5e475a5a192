package o7

import time.TimeUtil

/**
 * A span of GMT time in ms, from [start] to [end].
 */
class GmtRange(var start: Long, var end: Long) {
    /**
     * Both ends are formatted by TimeUtil. Nothing keeps start before end.
     */
    override fun toString(): String = TimeUtil.formatTime(start) + " - " + TimeUtil.formatTime(end)
}
