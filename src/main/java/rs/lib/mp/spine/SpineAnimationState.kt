/*
 * Wraps a native animation state pointer and forwards each track operation to the native bridge.
 * Calls that look animations up by name also pass rendererHash. Every call that yields a track
 * entry wraps the returned pointer in a SpineTrackEntry that carries the same rendererHash. The
 * companion's onEvent rebuilds typed wrappers from raw pointers for a listener registered through
 * setListener.
 */
package rs.lib.mp.spine

import b6.NativeBridgeAccess

class SpineAnimationState(val cptr: Long, val rendererHash: Int) {

    val isNull = cptr == 0L

    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float):SpineTrackEntry {
        // Unlike getCurrent, the returned pointer is wrapped without checking it for zero.
        val entryCptr = NativeBridgeAccess.bridge().api().animStateAddAnimation(cptr, rendererHash, trackIndex, animationName, loop, delay)
        return SpineTrackEntry(entryCptr, rendererHash)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): SpineTrackEntry {
        val entryCptr = NativeBridgeAccess.bridge().api().animStateAddEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration, delay)
        return SpineTrackEntry( entryCptr, rendererHash)
    }

    fun clearTrack(trackIndex:Int) {
        NativeBridgeAccess.bridge().api().animStateClearTrack(cptr, trackIndex)
    }

    fun clearTracks() {
        NativeBridgeAccess.bridge().api().animStateClearTracks(cptr)
    }

    fun disableQueue() {
        NativeBridgeAccess.bridge().api().animStateDisableQueue(cptr)
    }

    fun enableQueue() {
        NativeBridgeAccess.bridge().api().animStateEnableQueue(cptr)
    }

    fun getAnimationDuration(animationName: String):Float = NativeBridgeAccess.bridge().api().animStateGetAnimationDuration(cptr, rendererHash,animationName)

    fun getCurrent(trackIndex: Int):SpineTrackEntry? {
        val trackCptr = NativeBridgeAccess.bridge().api().animStateGetCurrent(cptr, trackIndex)
        // A zero pointer means the track has no current entry, so the caller gets null instead of
        // a wrapper.
        if(trackCptr != 0L) {
           return SpineTrackEntry(trackCptr, rendererHash)
        }
        return null
    }

    fun hasAnimation(animationName: String):Boolean = NativeBridgeAccess.bridge().api().animStateHasAnimation(cptr, rendererHash, animationName)

    fun setAnimation(trackIndex: Int, animationName:String, loop:Boolean): SpineTrackEntry {
        val entryCptr = NativeBridgeAccess.bridge().api().animStateSetAnimation(cptr, rendererHash, trackIndex, animationName, loop)
        return SpineTrackEntry(entryCptr, rendererHash)

    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration:Float):SpineTrackEntry {
        val entryCptr = NativeBridgeAccess.bridge().api().animStateSetEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration)
        return SpineTrackEntry(entryCptr, rendererHash)
    }

    fun setEmptyAnimations(mixDuration:Float) {
        NativeBridgeAccess.bridge().api().animStateSetEmptyAnimations(cptr, rendererHash, mixDuration)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        // The listener goes to native code together with rendererHash, and the listener's own
        // rendererHash is what onEvent later reads.
        NativeBridgeAccess.bridge().api().animStateSetListener(cptr, rendererHash, listener)
    }

    fun setTimeScale(timeScale: Float) {
        NativeBridgeAccess.bridge().api().animStateSetTimeScale(cptr, timeScale)
    }

    companion object {
        /**
         * Builds fresh state and entry wrappers on each call from the raw pointers. Their
         * rendererHash comes from the listener, not from any existing SpineAnimationState.
         */
        fun onEvent(listener:SpineAnimationStateListener, cptr:Long, trackIndex:Int, entryCptr:Long, name:String) {
            listener.onEvent(SpineAnimationState(cptr, listener.rendererHash), trackIndex, SpineTrackEntry(entryCptr, listener.rendererHash), name)
        }
    }

}
