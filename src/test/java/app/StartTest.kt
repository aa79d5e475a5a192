/*
 * Starts HostActivity under Robolectric and checks that the app instance exists and that the
 * fragment is native-ready and linked both ways with its main screen controller.
 */
package app

import app.host.main.HostActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsAndHostActivityOpensMainFragmentWithItsScreen() {
        // setup() takes the activity through create, start and resume, so the fragment's view
        // exists by the asserts.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        assertNotNull(App.instance)
        val fragment = activity.getFragment()
        assertTrue(fragment.isNativeReady)
        assertSame(fragment, fragment.mainScreenController.getFragment())
        assertSame(fragment.requireView(), fragment.mainScreenController.view)
    }
}
