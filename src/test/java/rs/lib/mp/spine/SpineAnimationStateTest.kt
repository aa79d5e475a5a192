package rs.lib.mp.spine

import core.AppEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.PixiRenderer

@RunWith(RobolectricTestRunner::class)
class SpineAnimationStateTest {

    @Test
    fun tracksPlayQueueMixAndReportEvents() {
        val renderer = PixiRenderer(AppEnvironment.threadController)
        val spine = SpineObject(renderer)
        val events = ArrayList<String>()
        spine.state.setListener(object : SpineAnimationStateListener {
            override val rendererHash = renderer.hashCode()
            override fun onEvent(state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, name: String) {
                events.add("$trackIndex ${entry.animationName} $name")
            }
        })
        spine.stateData.addEvent("walk", 15, "step")
        spine.stateData.setMix("walk", "idle", 0.2f)
        spine.state.setAnimation(0, "walk", true)
        spine.state.addAnimation(0, "idle", false, 0f)
        spine.state.setAnimation(1, "wave", false)
        spine.state.setTimeScale(2f)
        // 0.45 s at double speed: the step at 0.5 s, then idle takes over 0.2 s before walk ends
        spine.update(0.45f)
        assertEquals(listOf("0 walk start", "1 wave start", "0 walk step", "0 walk end", "0 idle start"), events)
        assertEquals("idle", spine.state.getCurrent(0)!!.animationName)

        events.clear()
        spine.state.clearTrack(1)
        assertNull(spine.state.getCurrent(1))
        spine.state.clearTracks()
        assertNull(spine.state.getCurrent(0))
        assertEquals(listOf("1 wave end", "0 idle end"), events)
    }
}
