package yo.lib.mp.model.landscape.showcase

import core.AppEnvironment
import core.Logger
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.event.SimpleSignal
import rs.lib.mp.file.PlatformPaths
import rs.lib.mp.json.JsonUtil

/**
 * Keeps the showcase on disk, {"versionCheckTimestamp", "showcase": <the server's text>}, so the app
 * shows it before the server answers. Reads and writes run in the background.
 */
class LandscapeShowcaseRepository {
    val showcaseModel = ShowcaseModel()
    /** Dispatched on the main thread when a read has finished, found or not. */
    val onReadShowcaseFinished = SimpleSignal()

    private val file: File
        get() = File(PlatformPaths.filesDirPath, "showcase.json")

    fun readShowcaseDatabase() {
        // The path is taken on the calling thread; the file itself is touched only on the worker.
        val file = file
        AppEnvironment.workerThreadController.runLater {
            // A file that can't be read or parsed counts as no file, with a warning logged.
            val json = runCatching { if (file.isFile) JsonUtil.parseObject(file.readText()) else null }
                .onFailure { Logger.warning("LandscapeShowcaseRepository", "read error $it") }.getOrNull()
            AppEnvironment.threadController.runLater {
                val text = JsonUtil.getString(json, "showcase")
                // A showcase already loaded, e.g. from the server, is not replaced by the disk
                // copy; the signal is dispatched either way.
                if (text != null && !showcaseModel.isLoaded) {
                    showcaseModel.read(text, JsonUtil.getLong(json, "versionCheckTimestamp", 0L))
                }
                onReadShowcaseFinished.dispatch()
            }
        }
    }

    fun writeAsync() {
        // Nothing is written until there is a server text to keep.
        val text = showcaseModel.serverJson ?: return
        val json = JsonObject(mapOf("versionCheckTimestamp" to JsonPrimitive(showcaseModel.versionCheckTimestamp), "showcase" to JsonPrimitive(text)))
        val file = file
        AppEnvironment.workerThreadController.runLater { file.writeText(JsonUtil.stringify(json)) }
    }

    fun deleteShowcaseRecords() {
        // Memory is cleared at once; the file is deleted later on the worker.
        showcaseModel.clear()
        val file = file
        AppEnvironment.workerThreadController.runLater { file.delete() }
    }
}
