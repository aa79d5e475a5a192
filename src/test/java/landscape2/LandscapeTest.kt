package landscape2

import core.AppEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import render.SpineRenderHelpers
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.PixiRenderer

@RunWith(RobolectricTestRunner::class)
class LandscapeTest {
    private val context = SpineRenderHelpers(PixiRenderer(AppEnvironment.threadController))

    @Test
    fun componentFollowsTheContextOnlyWhileEnabled() {
        val seen = ArrayList<String>()
        val component = object : LandscapeComponent(context) {
            override fun handleLandscapeEvent(value: Event) {
                seen.add(value.type)
            }
        }
        context.onChange.dispatch(Event("before"))
        component.setEnabled(true)
        component.setEnabled(true)
        context.onChange.dispatch(Event("on"))
        component.setEnabled(false)
        component.setEnabled(false)
        context.onChange.dispatch(Event("off"))
        assertEquals(listOf("on"), seen)
    }
}
