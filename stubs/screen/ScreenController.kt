// Stand-in for the host of the GL landscape screen: it owns the renderer (itself a stand-in) and
// the screen's window model, and keeps what is asked of it; it shows nothing.
package screen

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import panel.MainPanel
import permission.ResultCallback
import rs.lib.mp.pixi.PixiRenderer

/**
 * A screen of the app drawn by the renderer inside an Android view.
 */
abstract class ScreenController(private val activity: Activity, val view: View, val name: String) {
    val renderer = PixiRenderer()
    var isBlocked = false
    private var fragment: Fragment? = null
    private val windowModel = WindowModel()
    private val host = ScreenHost(windowModel)
    val mainPanel = MainPanel()
    /** The surprises started on the screen, in order; the football game as "football". */
    val surprises = ArrayList<String>()

    fun initialize(fragment: Fragment) {
        this.fragment = fragment
    }

    fun getFragment(): Fragment = checkNotNull(fragment)

    fun getActivity(): Activity = activity

    fun getWindowModel(): WindowModel = windowModel

    fun getHost(): ScreenHost = host

    fun openFootball() {
        surprises.add("football")
    }

    fun startSurprise(id: String) {
        surprises.add(id)
    }

    open fun onCloseRequest() {
    }

    open fun requestOrientation(orientation: Int) {
    }

    open fun requestPermissions(permissions: Array<String>, callback: ResultCallback) {
    }

    open fun dispose() {
        renderer.dispose()
    }
}

/** The screen's state and the commands it has run. */
class WindowModel {
    private val state = WindowState()
    private val commands = WindowCommands()

    fun getState(): WindowState = state

    fun getCommands(): WindowCommands = commands
}

class WindowState {
    private val landscapeState = LandscapeState()

    fun getLandscapeState(): LandscapeState = landscapeState
}

/** The landscape shown, within the main landscape profile. */
class LandscapeState {
    var selectedLandscapeId: String? = null

    fun getProfile(): String = "main"
}

class WindowCommands {
    val executed = ArrayList<Any>()

    fun execute(command: Any, immediate: Boolean) {
        executed.add(command)
    }
}

/** What the app may ask of the screen. */
class ScreenHost(private val windowModel: WindowModel) {
    private val actions = Actions()
    val locationSearch = LocationSearch()

    fun getActions(): Actions = actions

    inner class Actions {
        fun mainSelectLandscape(landscapeId: String) {
            windowModel.getState().getLandscapeState().selectedLandscapeId = landscapeId
        }
    }
}

/**
 * The location search drawn on the screen; what it needs of the app goes through these callbacks:
 * an activity to open, a location permission to ask for, and the search's result.
 */
class LocationSearch {
    var onOpenActivity: ((Any?) -> Unit)? = null
    var onPermissionRequest: ((Any?) -> Unit)? = null
    var onFinish: ((Any?) -> Unit)? = null
}
