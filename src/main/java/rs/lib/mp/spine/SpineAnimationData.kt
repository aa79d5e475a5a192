/*
 * Wraps a native animation-data pointer and forwards event and mix-duration settings to the native
 * bridge.
 */
package rs.lib.mp.spine

import b6.NativeBridgeAccess

class SpineAnimationData(val cptr: Long, val rendererHash: Int) {

    /**
     * This is computed once from the pointer, and none of the methods check it before calling the
     * bridge.
     */
    val isNull = cptr == 0L

    fun addEvent(animName: String, time: Int, eventName: String) {
        NativeBridgeAccess.bridge().api().animDataAddEvent(cptr, animName, time, eventName)
    }

    fun setDefaultMix(defaultMix: Float) {
        NativeBridgeAccess.bridge().api().animDataSetDefaultMix(cptr, defaultMix)
    }

    fun setMix(fromName: String, toName: String, duration: Float) {
        NativeBridgeAccess.bridge().api().animDataSetMix(cptr, fromName, toName, duration)
    }
}
