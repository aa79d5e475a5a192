package yo.host.worker

import d7.GeoLocation
import yo.lib.mp.model.location.GeoLocationInfoDownloader
import yo.lib.mp.model.server.YoServer

/**
 * Finds the location of the device's fixes with [DownloadGeoLocationInfoWorker], so the download
 * waits for the network and goes on in the background; a new fix replaces the one waiting. The work
 * runs as soon as it can, so a manual fix is not told apart.
 */
class WorkGeoLocationInfoDownloader : GeoLocationInfoDownloader() {
    private var location: GeoLocation? = null

    override fun download(location: GeoLocation, manual: Boolean) {
        // The fix is kept so getPendingLocation can report it while the work runs.
        this.location = location
        DownloadGeoLocationInfoWorker.enqueueDownload(location.latitude(), location.longitude(), location.altitude(), location.accuracy(), YoServer.CITEM_GEO_JOB)
    }

    override fun cancel() {
        location = null
        DownloadGeoLocationInfoWorker.cancelDownload()
    }

    /** The work is the app's, not this downloader's: it goes on. */
    override fun dispose() {
        location = null
    }

    /**
     * Null once the work is no longer in progress, even when a fix is still kept.
     */
    override fun getPendingLocation(): GeoLocation? = if (isPending()) location else null

    /** Waits for WorkManager's answer. */
    override fun isPending(): Boolean = DownloadGeoLocationInfoWorker.isDownloadInProgress()
}
