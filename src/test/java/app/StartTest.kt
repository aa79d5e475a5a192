package app

import app.host.main.HostActivity
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsAndHostActivityOpens() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        assertNotNull(App.instance)
        assertNotNull(activity)
    }
}
