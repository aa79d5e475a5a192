package app.host.main

import android.view.View
import permission.ResultCallback
import screen.ScreenController

/**
 * Screen controller for the app.
 */
class MainScreenController(fragment: MainFragment, androidView: View): ScreenController(
    fragment.requireActivity(),
    androidView,
    "app",
) {
    /**
     * A named instance is kept so dispose can remove exactly this listener from the back signal.
     */
    private val resumeListener: () -> Unit = object : () -> Unit {
        override fun invoke() {
            renderer.requestRender()
        }
    }

    init {
        this.initialize(fragment)
        fragment.getBackSignal().add(resumeListener)
    }

    override fun onCloseRequest() {
        // While blocked, a close request is ignored and the native view stays as it is.
        if (isBlocked) return
        (getFragment() as MainFragment).setNativeVisible()
    }

    override fun requestOrientation(orientation: Int) {
        (getFragment() as MainFragment).orientation = orientation
    }

    override fun requestPermissions(permissions: Array<String>, callback: ResultCallback) {
        (getFragment() as MainFragment).requestPermissionsFromScreen(permissions, callback)
    }

    override fun dispose() {
        (getFragment() as MainFragment).getBackSignal().remove(resumeListener)
        // The listener is removed before the base class disposes, so the renderer is not asked to
        // render after disposal.
        super.dispose()
    }
}
