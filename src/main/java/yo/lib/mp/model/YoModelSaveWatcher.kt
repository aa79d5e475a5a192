/*
 * Tracks save tasks launched by the weather cache and by the model options, and reports when they
 * have all finished. Each launch marks a flag in a shared Delta and adds its task to one composite
 * watcher task. When that composite finishes, the Delta is sent through onSaveFinish and then
 * cleared. start must run before any launch is seen.
 */
package yo.lib.mp.model

import core.AppEnvironment
import core.Logger
import rs.lib.mp.event.Signal
import rs.lib.mp.event.SimpleSignal
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.model.weather.WeatherManager

class YoModelSaveWatcher {
    class Delta {
        @JvmField
        var options: Boolean = false
        @JvmField
        var locations: Boolean = false
        @JvmField
        var weatherCache: Boolean = false

        /**
         * For example, options and weatherCache set give "options, weatherCache"; no flags set
         * give an empty string.
         */
        override fun toString(): String {
            val buffer = ArrayList<String>()
            if (options) buffer.add("options")
            if (locations) buffer.add("locations")
            if (weatherCache) buffer.add("weatherCache")
            return buffer.joinToString(", ")
        }
    }

    var delta: Delta? = null
        private set

    val onSaveFinish: Signal<Delta> = Signal()
    val onOptionsSaveFinish = SimpleSignal()

    /**
     * All launches before the next finish mark the same Delta, so one report can cover several
     * kinds of save.
     */
    private fun requestDelta(): Delta {
        return delta ?: Delta().also {
            delta = it
        }
    }

    // Collects the running save tasks and reports the accumulated delta once all of them are done
    private val watcherTask = CompositeTask().apply {
        isWatcher = true
        onFinishSignal.add { _ ->
            onSaveFinish.dispatch(checkNotNull(delta))
            // Clearing after the dispatch makes the next launch start a new Delta instead of
            // reusing flags already reported.
            delta = null
        }
    }


    fun start() {
        val cache = WeatherManager.getCache()
        cache.onSaveTaskLaunch.add { e ->
            val delta = requestDelta()
            delta.weatherCache = true
            watcherTask.add(e.taskTarget)

        }
        val model = YoModel
        model.options.onSaveTaskLaunch.add { e ->
            val delta = requestDelta()
            delta.options = true
            val task = e.taskTarget
            watcherTask.add(task)
            // Fires once for this options task alone, without waiting for the other watched tasks.
            task.onFinishSignal.addOnce {
                onOptionsSaveFinish.dispatch()
            }
        }
    }

    fun whenVacant(onFinish: () -> Unit) {
        // The check of isRunning is posted, so it runs on the thread controller's thread.
        AppEnvironment.threadController.post {
            Logger.info("YoModelSaveWatcher.isRunning=${watcherTask.isRunning}")
            if (!watcherTask.isRunning) {
                AppEnvironment.threadController.post(onFinish)
                return@post
            }

            watcherTask.onFinishSignal.addOnce {
                Logger.info("YoModelSaveWatcher.onFinishSignal()")
                // Run onFinish on a later pass rather than directly inside the finish signal
                AppEnvironment.threadController.post(onFinish)
            }
        }
    }
}
