/*
 * Turns a JsonObject into text when the task starts and writes it to the given path through a
 * child text save task.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.file.FileLoaders
import rs.lib.mp.task.CompositeTask

abstract class JsonDiskSaveTask(val path: String, private var json: JsonObject) : CompositeTask() {

    init {
        name = "JsonDiskSaveTask, path=" + path
    }

    override fun doInit() {
        val text = JsonUtil.stringify(json)
        add(FileLoaders.createTextSaveTask(path, text))
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
