/*
 * Checks that a ProgressAnimator passes progress through unchanged until an easing curve is set,
 * and that UiScale gives 0.35 by default and 0.525 under the large qualifier.
 */
package ui

import easing.EasingCurve
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ui.animation.ProgressAnimator
import ui.scale.UiScale

@RunWith(RobolectricTestRunner::class)
class UiTest {

    @Test
    fun progressIsEasedOnlyOnceACurveIsSet() {
        val seen = ArrayList<Float>()
        val animator = object : ProgressAnimator() {
            override fun onProgress(progress: Float) {
                seen.add(progress)
            }
        }
        animator.setProgress(0.5f)
        animator.setInterpolator(EasingCurve { it * it })
        animator.setProgress(0.5f)
        // The first 0.5 passes as it is; with the curve x*x, the same 0.5 becomes 0.25.
        assertEquals(listOf(0.5f, 0.25f), seen)
    }

    @Test
    fun uiScaleOnANormalScreen() {
        assertEquals(0.35f, UiScale.INSTANCE.scale, 1e-6f)
    }

    @Test
    @Config(qualifiers = "large")
    fun uiScaleOnALargeScreen() {
        // 0.525 is 1.5 times the 0.35 of a normal screen.
        assertEquals(0.525f, UiScale.INSTANCE.scale, 1e-6f)
    }
}
