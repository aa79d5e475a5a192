/*
 * Loads a text file from disk as a child task and parses it into a JsonObject, which it passes to
 * subclass hooks and a signal. doInit sets the finish callback and adds the text task. On success,
 * parseText stores mpJson, fires onWorkerJsonLoadFinish with it, and then calls doWorkerJsonReady.
 * On a parse error, the load-finish notification still runs with the current mpJson before the
 * task finishes with the error. After the task finishes, mpJson is cleared unless toKeepJson is
 * set.
 */
package rs.lib.mp.json

import i18n.translate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import landscape.tasks.ErrorLog
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.file.FileLoaders
import rs.lib.mp.file.TextFileLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

/**
 * Json disk load composite task.
 */
open class JsonDiskLoadTask(path: String) : CompositeTask() {
    /**
     * Lazy, so setting isNoFileOk before doInit reaches the same child task that is later added.
     */
    private val textLoadTask: TextFileLoadTask by lazy { createTextLoadTask(path) }
    var mpJson: JsonObject? = null
    var toKeepJson: Boolean = false

    val onWorkerJsonLoadFinish = Signal<JsonObject?>()

    private fun createTextLoadTask(path: String): TextFileLoadTask {
        return FileLoaders.createTextLoadTask(path)
    }

    var isNoFileOk: Boolean
        get() {
            return textLoadTask.isNoFileOk
        }
        set(value) {
            textLoadTask.isNoFileOk = value
        }

    private fun finishWithError(error: RsError) {
        notifyWorkerJsonLoadFinish(this.mpJson)
        errorFinishThreadSafe(error)
    }

    private fun parseText(text: String) {
        // An empty file is treated as an error, not as an empty object.
        if (text == "") {
            finishWithError(RsError("error", translate("Error")))
            return
        }

        val json: JsonObject
        try {
            json = Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            ErrorLog.putString("text", "\"" + text + "\"")
            ErrorLog.report(e)
            finishWithError(RsError("error", translate("Error"), e.message))
            return
        }
        mpJson = json
        notifyWorkerJsonLoadFinish(mpJson)
        doWorkerJsonReady(json)
    }

    private fun notifyWorkerJsonLoadFinish(json: JsonObject?) {
        onWorkerJsonLoadFinish.dispatch(json)
        doWorkerJsonLoadFinish(json)
    }

    override fun doInit() {
        textLoadTask.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(e: TaskEvent) {
                // When a missing file is allowed, the hooks get a null notification and no parse
                // or error follows.
                if (textLoadTask.isNoFileOk && textLoadTask.text == null) {
                    notifyWorkerJsonLoadFinish(null)
                    return
                }
                if (!textLoadTask.isSuccess()) return
                val json = textLoadTask.text
                if (json == null) error("Required value was null.")
                parseText(json)
                // After parsing, the child task no longer holds the loaded text.
                textLoadTask.setLoadedText(null)
            }
        }
        add(textLoadTask)
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        if (!this.toKeepJson) {
            this.mpJson = null
        }
    }

    protected open fun doWorkerJsonReady(json: JsonObject) {

    }

    protected open fun doWorkerJsonLoadFinish(mpJson: JsonObject?) {

    }

    override fun toString(): String {
        return "JsonDiskLoad"
    }

    companion object {
        const val LOG_TAG = "JsonDiskLoadTask"
    }


}
