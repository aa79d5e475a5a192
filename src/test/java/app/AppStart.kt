package app

import android.view.View
import android.view.ViewGroup
import app.host.main.HostActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a device would, opens the launcher activity and prints what the started screen holds.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val fragment = activity.getFragment()
        val screen = fragment.mainScreenController
        println("Started ${App.instance!!.javaClass.name}, ${activity.javaClass.simpleName} resumed: ${!activity.isFinishing}")
        println("Fragment: ${fragment.javaClass.simpleName}, native window ready: ${fragment.isNativeReady}")
        println("Screen: ${screen.javaClass.simpleName} \"${screen.name}\", renderer disposed: ${screen.renderer.isDisposed()}")
        println("Views:")
        printView(activity.window.decorView, "  ")
    }

    private fun printView(view: View, indent: String) {
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""} ${view.width}x${view.height}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
    }
}
