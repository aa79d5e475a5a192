/*
 * Lays out a 30 by 40 view with margins 10 and 20 in a FrameLayout, then checks that ViewPosition
 * reports its bounds and centre in window coordinates, shifted by where the root sits in the
 * window.
 */
package view.position

import android.app.Activity
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ViewPositionTest {

    @Test
    fun boundsAndCentreInWindowCoordinates() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = FrameLayout(activity)
        val view = View(activity)
        root.addView(view, FrameLayout.LayoutParams(30, 40).apply { leftMargin = 10; topMargin = 20 })
        activity.setContentView(root)
        // Idling the main looper runs the pending layout, so sizes and window locations are set
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val left = IntArray(2).also { root.getLocationInWindow(it) }
        val position: ViewPositionProvider = ViewPosition(view)
        assertEquals(Rect(left[0] + 10, left[1] + 20, left[0] + 40, left[1] + 60), position.bounds)
        // The centre is the middle of the bounds: 10 + 30/2 = 25 and 20 + 40/2 = 40 past the
        // root's origin.
        assertEquals(Point(left[0] + 25, left[1] + 40), position.center)
    }
}
