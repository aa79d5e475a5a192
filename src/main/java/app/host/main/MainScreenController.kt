package app.host.main

import android.view.View
import landscape.WeatherStage
import permission.ResultCallback
import rs.lib.mp.task.ThreadSwitchTask
import screen.ScreenController
import waitscreen.WaitScreenController
import yo.lib.mp.model.YoModel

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

    /** The wait screen over the landscape; it is made on the renderer's thread. */
    @Volatile
    var waitScreen: WaitScreenController? = null
        private set

    init {
        this.initialize(fragment)
        fragment.getBackSignal().add(resumeListener)
        val loadTask = YoModel.loadTask
        renderer.threadController.post { startRenderer(loadTask) }
    }

    /**
     * Sets up the stage with its shared textures and the wait screen, which shows the model's
     * start-up load while it runs.
     */
    private fun startRenderer(loadTask: rs.lib.mp.task.Task?) {
        val stage = WeatherStage(renderer)
        stage.textureRepo.repoTask.start()
        val waitScreen = WaitScreenController(renderer)
        stage.addChild(waitScreen.screen)
        waitScreen.attach()
        waitScreen.setStuckCheckEnabled(true)
        this.waitScreen = waitScreen
        if (loadTask != null && !loadTask.isFinished) waitScreen.addTask(ThreadSwitchTask(loadTask))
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
