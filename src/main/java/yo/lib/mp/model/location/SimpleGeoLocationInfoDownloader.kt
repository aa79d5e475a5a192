/*
 * Fetches location info for one pending geographic location and hands a successful result to the
 * model's geo-location monitor. A non-null pendingLocation marks a request as still owed and is
 * cleared only on success or by finish. download records the location, listens for network changes
 * and starts a LocationInfoLoadTask only when connected. Each task reports to onTaskFinish, which
 * schedules a retry through the AutoRepeater on error. retryDownload rebuilds the task from
 * pendingLocation, and cancel or dispose stop the repeater and drop the network listener.
 */
package yo.lib.mp.model.location

import b6.AutoRepeater
import core.Logger
import d7.GeoLocation
import network.NetworkMonitor
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

class SimpleGeoLocationInfoDownloader : GeoLocationInfoDownloader() {
    /**
     * The latest load task stays referenced after it ends, so callers test isRunning rather than
     * null.
     */
    private var locationInfoTask: LocationInfoLoadTask? = null
    private var pendingLocation: GeoLocation? = null
    /**
     * Fired by the repeater after scheduleRetry; retryDownload throws if nothing is pending by
     * then.
     */
    private val onAutoRetryCallback: () -> Unit = {
        Logger.info("SimpleLocationInfoDownloader.onRetry()")
        retryDownload()
    }
    private val autoRepeater = AutoRepeater(onAutoRetryCallback).apply {
        name = "SimpleLocationInfoDownloader"
        isActive = true
    }

    private fun createLocationInfoTask(location: GeoLocation, manual: Boolean): LocationInfoLoadTask {
        // The request holds Float coordinates, and onTaskFinish reports those converted back to
        // Double, so the reported position has Float precision.
        val request = LocationInfoRequest(location.latitude().toFloat(), location.longitude().toFloat())
        request.clientItem = "iosApp"
        val task = LocationInfoLoadTask(request)
        task.altitude = location.altitude()
        task.accuracy = location.accuracy()
        task.manual = manual
        task.name = "LocationInfoLoadTask from SimpleLocationInfoDownloader"
        return task
    }

    private fun finish() {
        Logger.info("SimpleGeoLocationInfoDownloader.finish()")
        autoRepeater.stop()
        // Bound references to the same function on the same receiver compare equal, so this
        // removes the listener that download added.
        NetworkMonitor.onChange.remove(::onConnectionChange)
        pendingLocation = null
    }

    internal fun onConnectionChange() {
        if (GeoLocationMonitor.TRACE) Logger.info("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected=${NetworkMonitor.isConnected()}")
        // A reconnect retries only while a location is owed and no load is in flight, so a running
        // load is not restarted.
        if (NetworkMonitor.isConnected() && isPending() && locationInfoTask?.isRunning != true) {
            retryDownload()
        }
    }

    internal fun onTaskFinish(event: TaskEvent?) {
        // Throws if the event is null or its target is not a LocationInfoLoadTask.
        val task = checkNotNull(event).taskTarget as LocationInfoLoadTask
        Logger.info("SimpleLocationInfoDownloader.onTaskFinish()")
        if (task.error != null) {
            Logger.info("error=" + task.error)
        }
        if (task.isCancelled) {
            Logger.info("cancelled")
        }
        // A cancelled task with no error neither reports nor retries, and pendingLocation stays
        // set for a later reconnect.
        if (task.isSuccess()) {
            YoModel.locationManager.geoLocationMonitor.locationInfoKnown(task.request.latitude.toDouble(), task.request.longitude.toDouble(), task.altitude, task.accuracy, checkNotNull(task.info))
            pendingLocation = null
        }
        // Only failures with an error schedule a retry; success leaves the network listener
        // registered until cancel.
        if ((task.error != null)) {
            autoRepeater.scheduleRetry()
        }
    }

    private fun retryDownload() {
        val t = locationInfoTask
        if (t != null && t.isRunning) {
            t.cancel()
        }
        val l = pendingLocation
        if (l == null) throw IllegalStateException("pendingLocation is null")
        // Retries always count as non-manual, whatever the original download call passed.
        val task = createLocationInfoTask(l, false)
        task.onFinishCallbackFun = ::onTaskFinish
        task.start()
        locationInfoTask = task
    }

    override fun cancel() {
        locationInfoTask?.cancel()
        locationInfoTask = null
        finish()
    }

    /**
     * Nothing is cancelled once the location has been resolved.
     */
    override fun dispose() {
        if (isPending()) {
            cancel()
        }
    }

    override fun download(location: GeoLocation, manual: Boolean) {
        Logger.info("SimpleLocationInfoDownloader.download(), (" + location.latitude() + ", " + location.longitude() + ")")
        this.pendingLocation = location
        // A load still running for an earlier location is cancelled, so its result can't be
        // reported after this one.
        locationInfoTask?.let { if (it.isRunning) it.cancel() }
        // Listens to network changes so that a pending location is downloaded once the network returns.
        NetworkMonitor.onChange.add(::onConnectionChange)
        // Offline, the location stays pending and onConnectionChange starts the load when the
        // network returns.
        if (!NetworkMonitor.isConnected()) return
        val task = createLocationInfoTask(location, manual)
        task.onFinishCallbackFun = ::onTaskFinish
        task.start()
        locationInfoTask = task
    }

    override fun getPendingLocation(): GeoLocation? {
        return this.pendingLocation
    }

    override fun isPending(): Boolean {
        return this.pendingLocation != null
    }
}
