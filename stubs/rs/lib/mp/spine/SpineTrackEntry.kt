// Stand-in for the native Spine runtime's track entry: a wrapper of a native pointer, read
// through the native stand-in (b6.NativeBridgeAccess). Listeners set on an entry are kept here by
// its pointer and get the events of that entry until it ends.
package rs.lib.mp.spine

import b6.NativeBridgeAccess

class SpineTrackEntry(val cptr: Long, val rendererHash: Int) {
    val animationName: String
        get() = NativeBridgeAccess.bridge().api().entryGetAnimationName(cptr)

    /** Seconds since the animation started on its track. */
    var trackTime: Float
        get() = NativeBridgeAccess.bridge().api().entryGetTrackTime(cptr)
        set(value) = NativeBridgeAccess.bridge().api().entrySetTrackTime(cptr, value)

    var timeScale: Float
        get() = NativeBridgeAccess.bridge().api().entryGetTimeScale(cptr)
        set(value) = NativeBridgeAccess.bridge().api().entrySetTimeScale(cptr, value)

    /** True once the animation has played to its end at least once. */
    val isComplete: Boolean
        get() = NativeBridgeAccess.bridge().api().entryIsComplete(cptr)

    /** The length of the animation in seconds. */
    val trackDuration: Float
        get() = NativeBridgeAccess.bridge().api().entryGetDuration(cptr)

    /** The seconds left to the end of the animation. */
    val trackRemainingTime: Float
        get() = maxOf(0f, trackDuration - trackTime)

    @JvmName("trackTimeOf") fun getTrackTime(): Float = trackTime
    @JvmName("trackRemainingTimeOf") fun getTrackRemainingTime(): Float = trackRemainingTime
    @JvmName("trackDurationOf") fun getTrackDuration(): Float = trackDuration
    @JvmName("animationNameOf") fun getAnimationName(): String = animationName

    /**
     * Always 0 here, and the end always the animation's length, while on a Spine track entry both
     * are defaults that can be set.
     */
    val animationStart: Float
        get() = 0f

    val animationEnd: Float
        get() = trackDuration

    val isLoop: Boolean
        get() = NativeBridgeAccess.bridge().api().entryIsLoop(cptr)

    /** How much the entry's animation counts over the tracks under it, 0 to 1. */
    fun getAlpha(): Float = NativeBridgeAccess.bridge().api().entryGetAlpha(cptr)

    fun setAlpha(value: Float) {
        NativeBridgeAccess.bridge().api().entrySetAlpha(cptr, value)
    }

    /** Seconds the entry blends in from the animation before it. */
    var mixDuration: Float
        get() = NativeBridgeAccess.bridge().api().entryGetMixDuration(cptr)
        set(value) = NativeBridgeAccess.bridge().api().entrySetMixDuration(cptr, value)

    /**
     * Adds a listener of this entry's events: the type is [START], [END], [COMPLETE] or [EVENT],
     * the name is the event's name for [EVENT].
     */
    fun setListener(listener: (state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) -> Unit) {
        synchronized(listeners) { listeners.getOrPut(cptr) { ArrayList() }.add(listener) }
    }

    /** Runs [block] when the entry's animation completes. */
    fun runOnComplete(block: () -> Unit) {
        setListener { _, type, _, _ -> if (type == COMPLETE) block() }
    }

    /** Drops the listeners of this entry's events. */
    fun removeListener() {
        synchronized(listeners) { listeners.remove(cptr) }
    }

    override fun equals(other: Any?): Boolean = other is SpineTrackEntry && other.cptr == cptr

    override fun hashCode(): Int = cptr.hashCode()

    companion object {
        const val START = 0
        const val END = 2
        const val COMPLETE = 3
        const val EVENT = 5

        private val listeners = HashMap<Long, MutableList<(SpineAnimationState, Int, SpineTrackEntry, String) -> Unit>>()

        /** Passes an event of the native state on to the listeners of its entry. */
        internal fun dispatch(state: SpineAnimationState, entry: SpineTrackEntry, name: String) {
            // Any other name, "interrupt" and "dispose" included, becomes EVENT here; the Spine
            // runtime gives those two their own types.
            val type = when (name) {
                "start" -> START
                "end" -> END
                "complete" -> COMPLETE
                else -> EVENT
            }
            val list = synchronized(listeners) {
                if (type == END) listeners.remove(entry.cptr) else listeners[entry.cptr]?.toList()
            } ?: return
            list.forEach { it(state, type, entry, name) }
        }
    }
}

/** Receives the events of an animation state: "start", "complete", "end" and the added events. */
interface SpineAnimationStateListener {
    val rendererHash: Int

    fun onEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String)
}

// The accessor forms in which the scenes read an entry.

fun SpineTrackEntry.getTrackTime(): Float = trackTime

fun SpineTrackEntry.getTrackDuration(): Float = trackDuration

fun SpineTrackEntry.getTimeScale(): Float = timeScale

fun SpineTrackEntry.isComplete(): Boolean = isComplete

fun SpineTrackEntry.getAnimationName(): String = animationName
