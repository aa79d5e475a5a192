/*
 * Debug helpers run from the main fragment. The weather and location-info tests run only in
 * DebugFlags.testMode and log their results. A failed location-info load is retried through an
 * AutoRepeater that uses the retry callback from the error event. Other helpers open the guide,
 * the store page, a comments link and a landscape page in the main panel.
 */
package app.host.main

import core.AutoRepeater
import core.DebugFlags
import core.Logger
import guide.AndroidGuideController
import guide.GuideRequest
import panel.MainPanel
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoLoadTask
import yo.lib.mp.model.location.LocationInfoRequest
import java.util.HashMap

/**
 * Controller that runs some tests.
 */
class TestController(private val fragment: MainFragment) {

    /**
     * Taken from the latest error event. retryLoad throws if no error has set it yet.
     */
    private var retryCallback: TaskEvent.RetryCallback? = null

    private val navigator: MainPanel
        get() {
            return fragment.mainPanel
        }

    fun onStop() {

    }

    private fun noop() {

    }

    fun runWeatherTest() {
        if (DebugFlags.testMode) {
            loadCurrentWeather()
            navigator.tasks.add { noop() }
        }
        Logger.warning("TestController", "test: finished!")
    }

    fun runLocationTest() {
        if (DebugFlags.testMode) {
            loadLocationInfo("1608258")
        }
    }

    /**
     * Rises with each weather test, so the first call loads 3143256, the next 3143257, and so on.
     */
    private var nextLocationId = 3143256

    private fun loadCurrentWeather() {
        val id = LocationId.normalizeId(Integer.toString(nextLocationId))
        nextLocationId++
        val locationManager = YoModel.locationManager
        val location = Location(locationManager, "test")
        location.select(id)
        val current = location.weather.current
        val task = current.loadWeatherTask(false, -1, false)
        task.onFinishCallbackFun = { e: TaskEvent ->
            Logger.info("current.loadWeatherTask.onFinish()")
            Logger.info("tem=" + current.weather.temperature.value)
            Logger.info("ok")
        }
        task.start()
    }

    /**
     * A null id falls back to a fixed normalized id. runLocationTest always passes a value.
     */
    private fun loadLocationInfo(locationId: String?) {
        val id = locationId ?: LocationId.normalizeId("1613491")
        val request = LocationInfoRequest(id)
        request.clientItem = "test"
        val task = LocationInfoLoadTask(request)
        // The task can be retried after an error. Each error starts the repeater, and the finish
        // stops it.
        task.userCanRetryAfterError = true
        val repeater = AutoRepeater { retryLoad() }
        task.onErrorSignal.add { scheduleRetry(repeater, it) }
        task.onFinishSignal.add { onLocationLoaded(task, repeater, it) }

        task.start()
    }

    /**
     * Called by the repeater and retried through the stored callback with the arguments true and
     * false.
     */
    private fun retryLoad() {
        val r = checkNotNull(retryCallback)
        r.onRetry(true, false)
    }

    /**
     * The error is marked handled before the repeater is turned on and started.
     */
    private fun scheduleRetry(repeater: AutoRepeater, e: TaskEvent) {
        retryCallback = e.retryCallback
        e.markHandled()
        repeater.isActive = true
        repeater.start()
    }

    /**
     * The repeater is stopped on every finish, whether or not the load succeeded.
     */
    private fun onLocationLoaded(task: LocationInfoLoadTask, repeater: AutoRepeater, e: TaskEvent) {
        if (task.isSuccess()) {
            Logger.info("LocationInfo loaded, result...\n" + task.info)
        } else if (task.error != null) {
            Logger.info("LocationInfo error=" + task.error)
        }
        repeater.isActive = false
    }

    /**
     * The cast throws if the panel's guide controller is of another type. The request shows every
     * step and restarts in debug mode.
     */
    fun openGuide() {
        val guideController = navigator.getGuideController() as AndroidGuideController
        val request = GuideRequest(guideController)
        request.isDebug = true
        request.setShowAll(true)
        request.setRestart(true)
        guideController.start(request)
    }

    fun openAppPage() {
        fragment.links.openStorePage("com.example.ocean", null)
    }

    fun openCommentsPage() {
        val link = "http://landscape.${YoModel.rootDomain}/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.links.openUrl(link)
    }

    /**
     * The same landscape URL is both the page id and the scroll target. The native window is shown
     * before the page opens.
     */
    fun openLandscapeScroll() {
        val id = "http://landscape.${YoModel.rootDomain}/l/2866"
        val options = HashMap<String, Any?>()
        options["extra_scroll_to_landscape"] = id
        options["extra_scroll_to_middle"] = true
        fragment.showNativeWindow()
        fragment.mainPanel.openPage(id, options)
    }
}
