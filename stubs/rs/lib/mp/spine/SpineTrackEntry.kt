// Stand-in for the native Spine runtime's track entry: a wrapper of a native pointer, read
// through the native stand-in (b6.NativeBridgeAccess).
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
}

/** Receives the events of an animation state: "start", "complete", "end" and the added events. */
interface SpineAnimationStateListener {
    val rendererHash: Int

    fun onEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String)
}
