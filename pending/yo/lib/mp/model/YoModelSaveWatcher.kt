package yo.lib.mp.model

import b6.AppEnvironment
import b6.Logger
import rs.lib.mp.event.Signal
import rs.lib.mp.event.SimpleEvent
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
    val onOptionsSaveFinish = SimpleEvent()

    /**
     * Several saves launched before the watcher finishes share one Delta, so a single onSaveFinish
     * can report options, locations and weatherCache together.
     */
    private fun requestDelta(): Delta {
        return delta ?: Delta().also {
            delta = it
        }
    }

    // Collects the running save tasks and reports the accumulated delta once all of them are done
    private val watcherTask = CompositeTask().apply {
        setWatcher(true)
        onFinishSignal.on { _ ->
            onSaveFinish.dispatch(checkNotNull(delta))
            // Cleared so the next batch of saves starts a fresh Delta instead of reporting flags
            // from this one.
            delta = null
        }
    }


    fun start() {
        val cache = WeatherManager.cache
        cache.onSaveTaskLaunch.on { e ->
            val delta = requestDelta()
            delta.weatherCache = true
            watcherTask.add(e.taskTarget)

        }
        val model = YoModel
        model.options.onSaveTaskLaunch.on { e ->
            val delta = requestDelta()
            delta.options = true
            val task = e.taskTarget
            watcherTask.add(task)
            // Fires per options save task, separate from the batch-wide onSaveFinish.
            task.onFinishSignal.once {
                onOptionsSaveFinish.dispatch()
            }
        }

        model.locationManager.repository.writeTransactionTask.onStartSignal.on { e ->
            val delta = requestDelta()
            delta.locations = true
            watcherTask.add(e.taskTarget)
        }
    }

    fun whenVacant(onFinish: () -> Unit) {
        AppEnvironment.getThreadController().post {
            Logger.i("YoModelSaveWatcher.isFinished()=${watcherTask.isFinished()}")
            // With nothing pending, onFinish still runs posted rather than synchronously, matching
            // the pending path.
            if (watcherTask.isFinished()) {
                AppEnvironment.getThreadController().post(onFinish)
                return@post
            }

            // Registered only while a save is still running, and only once, so this caller gets
            // one callback for the current batch of saves.
            watcherTask.onFinishSignal.once {
                Logger.i("YoModelSaveWatcher.onFinishSignal()")
                // Run onFinish on a later pass rather than directly inside the finish signal
                AppEnvironment.getThreadController().post(onFinish)
            }
        }
    }
}
