package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonObject
import landscape.tasks.ErrorLog
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.LocalFile
import rs.lib.mp.json.JsonDiskLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

open class OptionsLoadTask(): CompositeTask() {
    private lateinit var jsonLoadTask: JsonDiskLoadTask
    val json get() = jsonLoadTask.mpJson
    private val options get() = YoModel.options

    override fun doAfterFinish() {
        options.loadTask = null
    }

    protected open fun doAfterOptionsRead() {
    }

    override fun doInit() {
        // A missing file is not an error; readJson then gets null and every node falls back to its
        // defaults.
        jsonLoadTask = JsonDiskLoadTask(choosePath(options)).also { it ->
            it.isNoFileOk = true
            it.onWorkerJsonLoadFinish.add(workerJsonLoadFinish)
        }
        add(jsonLoadTask)
    }

    private val workerJsonLoadFinish = object : EventListener<JsonObject?> {
        override fun onEvent(e: JsonObject?) {
            // This runs when the worker finishes loading the JSON, before doFinish, so the values
            // are in place before modifications are enabled.
            options.readJson(e)
            doAfterOptionsRead()
        }
    }

    override fun doFinish(e: TaskEvent) {
        // A file that can't be read is kept as the backup file before a save can write over it.
        if (!isSuccess()) LocalFile(options.path).renameTo(LocalFile("${options.path}.oldFile"))
        // The order matters: isLoaded must be set before apply, because onValidate throws on
        // unloaded options. Modifications stay disabled during apply, so invalidate cannot be
        // called until the first validation is done.
        options.isLoaded = true
        options.apply()
        options.enableModifications()
        options.enableMainThreadProtection()
        // Even when the load fails, the options are marked loaded and stay usable with defaults;
        // the failure is reported.
        if (!isSuccess()) {
            ErrorLog.putString("error", error.toString())
            ErrorLog.report(IllegalStateException("Options read, error"))
        }
    }

    companion object {
        private fun choosePath(options: Options): String {
            var path = options.path
            if (Options.LOAD_TEST_FILE) {
                path = "test_options.js"
            } else {
                val optionsPath = options.path
                val file = LocalFile(optionsPath)
                // Fall back to the backup file when the main one is missing
                if (!file.exists()) {
                    // Loading from the backup file still leaves options.path as the target of
                    // later saves.
                    val oldFile = LocalFile("$optionsPath.oldFile")
                    path = (if (oldFile.exists()) oldFile else file).getPath()
                }
            }
            return path
        }
    }
}
