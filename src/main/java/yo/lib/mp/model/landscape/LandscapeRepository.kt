package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.file.FileLoaders
import rs.lib.mp.file.PlatformPaths
import rs.lib.mp.json.JsonDiskLoadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel

/**
 * The landscape options (the default landscape and the random pick) in a JSON file of their own,
 * read at the model's load and written whole on each change.
 */
class LandscapeRepository {
    private var optionsJson: JsonObject? = null
    var isStarted = false
        private set

    /** Reads the options file; a missing file leaves no options. */
    fun getLoadTask(): Task? = JsonDiskLoadTask(optionsPath).apply {
        isNoFileOk = true
        onWorkerJsonLoadFinish.add { optionsJson = it }
    }

    fun getOptionsJson(): JsonElement? = optionsJson

    fun start() {
        isStarted = true
    }

    /** Writes the options; they are the repository's options from the start of the task. */
    class WriteOptionsJsonTask(private val json: String) : CompositeTask() {
        override fun doInit() {
            // The options in memory change before the file is written, so readers see them while
            // the save is still running.
            YoModel.landscapeRepo.optionsJson = JsonUtil.parseObject(json)
            add(FileLoaders.createTextSaveTask(optionsPath, json))
        }
    }

    companion object {
        val optionsPath: String
            get() = PlatformPaths.filesDirPath + "/landscape_options.json"
    }
}
