package host

import app.App
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

/**
 * The app as its screens and its background work reach it. Activities are made with [activityHost]
 * and build their views once the app's model is ready.
 */
class Host private constructor() {
    /** Runs the callback on the main thread once the model has loaded and started. */
    fun whenModelReady(callback: () -> Unit) = App.whenReady(callback)

    /** The app's items that show the weather: its screen shows the selected location with a forecast. */
    class ItemInfo {
        /** An item shows the home: the screen, while the home is selected. */
        val haveHomeItem: Boolean
            get() = YoModel.locationManager.selectedId == LocationManager.HOME

        /** An item shows the home's forecast: the screen does, beside the current weather. */
        val haveForecastItem: Boolean
            get() = haveHomeItem
    }

    /** A service that keeps the app working in the background and shows the weather outside its screen. */
    interface Service {
        /** True while the service runs in the foreground. */
        val isActive: Boolean

        /** A background weather download has finished. */
        fun onDownloadFinished()
    }

    /**
     * The constructor is private, so activityHost is the only Host instance.
     */
    companion object {
        @JvmStatic
        val activityHost = Host()

        /**
         * ItemInfo holds no state. Its answers follow the model's selected location each time they
         * are read.
         */
        @JvmStatic
        val itemInfo = ItemInfo()

        /** The app's background service while one runs. */
        @JvmStatic
        var hostService: Service? = null
    }
}
