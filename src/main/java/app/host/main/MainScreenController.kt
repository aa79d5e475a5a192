package app.host.main

import android.view.View
import app.App
import landscape.Landscape
import landscape.WeatherStage
import landscape2.LandscapeClassLoadTask
import permission.ResultCallback
import render.LandscapeContext
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.task.ThreadSwitchTask
import scene.landscape.LandscapeScene
import screen.ScreenController
import waitscreen.WaitScreenController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCache
import yo.lib.mp.model.location.LocationManager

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
    private val backListener: () -> Unit = object : () -> Unit {
        override fun invoke() {
            renderer.requestRender()
        }
    }

    /** The wait screen over the landscape; it is made on the renderer's thread. */
    @Volatile
    var waitScreen: WaitScreenController? = null
        private set

    /** The context of the landscapes on the renderer, with the landscapes the screen can show. */
    val landscapeContext = LandscapeContext(renderer).also {
        it.getLandscapeRegistry().register(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE) { LandscapeScene() }
    }

    /** Another location selected shows its landscape. */
    private val selectionListener = { delta: LocationManager.Delta ->
        if (delta.selected) {
            landscapeContext.getLocation().select(YoModel.locationManager.selectedId)
            loadLandscape()
        }
    }

    /** Another landscape bound to the selected location is shown. */
    private val locationInfoListener = { event: Event ->
        val locations = YoModel.locationManager
        val cityId = locations.resolveCityIdOrNull(locations.selectedId)
        val delta = (event as DataEvent<*>).data as LocationInfoCache.Delta
        if (delta.infoDeltas.any { it.landscape && LocationId.normalizeId(it.id) == cityId }) loadLandscape()
    }

    /** The load of the landscape shown; made on the renderer's thread. */
    @Volatile
    var landscapeLoadTask: LandscapeClassLoadTask? = null
        private set

    init {
        this.initialize(fragment)
        fragment.getBackSignal().add(backListener)
        val loadTask = YoModel.loadTask
        renderer.threadController.post { startRenderer(loadTask) }
        App.whenReady { startLandscape() }
    }

    /**
     * Loads the landscape of the selected location on the renderer's thread, with the wait screen
     * watching the load, and plays it once loaded. The landscape shows its location, so a fresh app
     * waits until the selected location is known.
     */
    private fun startLandscape() {
        if (renderer.isDisposed()) return
        val locations = YoModel.locationManager
        if (LocationInfoCache.getOrNull(locations.resolveId(locations.selectedId)) == null) {
            locations.onChange.addOnce { startLandscape() }
            return
        }
        val location = Location(locations, "landscape")
        location.select(locations.selectedId)
        landscapeContext.setLocation(location)
        locations.onChange.add(selectionListener)
        LocationInfoCache.onChange.add(locationInfoListener)
        loadLandscape()
    }

    /**
     * Loads the selected location's landscape on the renderer's thread, with the wait screen
     * watching the load, in place of the one shown, and plays it once loaded.
     */
    private fun loadLandscape() {
        val landscapeId = YoModel.landscapeManager.resolveSelectedLandscapeId()
        val width = view.width.toFloat()
        val height = view.height.toFloat()
        renderer.threadController.post {
            disposeLandscape()
            val task = LandscapeClassLoadTask(landscapeContext, landscapeId)
            task.onFinishSignal.add { if (task.isSuccess()) showLandscape(task.landscape, width, height) }
            landscapeLoadTask = task
            checkNotNull(waitScreen).addTask(task)
        }
    }

    /** Stops the landscape's load, or disposes the landscape once loaded. */
    private fun disposeLandscape() {
        landscapeLoadTask?.let { if (!it.isFinished) it.cancel() else if (it.isSuccess()) it.landscape.dispose() }
    }

    private fun showLandscape(landscape: Landscape, width: Float, height: Float) {
        landscape.layout(width, height)
        landscape.start()
        landscape.setPlay(true)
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
        (getFragment() as MainFragment).getBackSignal().remove(backListener)
        landscapeContext.dispose()
        YoModel.locationManager.onChange.remove(selectionListener)
        LocationInfoCache.onChange.remove(locationInfoListener)
        renderer.threadController.post { disposeLandscape() }
        // The listener is removed before the base class disposes, so the renderer is not asked to
        // render after disposal.
        super.dispose()
    }
}
