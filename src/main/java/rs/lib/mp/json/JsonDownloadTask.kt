/*
 * Downloads text over HTTP and parses it as JSON in two child tasks, one after the other: load
 * adds an HttpGetTextTask, and its finish handler adds a ParseJsonTask for the text. The parse
 * task rejects malformed input and any JSON object that reports a server error. On success, it
 * sets the host's json field and calls doJsonComplete. doAfterFinish clears json again, so it is
 * meant to be read in doJsonComplete, before the task finishes.
 */
package rs.lib.mp.json

import core.DebugFlags
import core.Logger
import core.AppEnvironment
import i18n.translate
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import landscape.tasks.ErrorLog
import net.HttpGetTextTask
import net.HttpTaskFactory
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent

/**
 * Downloads a text from the url and parses it as json.
 */
open class JsonDownloadTask(val url: String, private val textResultNeeded: Boolean) : CompositeTask() {
    private var debugText: String? = null

    /**
     * Downloaded and parsed content.
     */
    var json: JsonElement? = null
    protected var textDownloadTask: HttpGetTextTask? = null
    var headers: Map<String, String> = emptyMap()
    var manual: Boolean = false
    /** A JSON text posted with the request; null for a GET. */
    var requestBody: String? = null

    /**
     * Download result as a text
     */
    var text: String? = null
        private set

    constructor(url: String) : this(url, false)

    init {
        name = "JsonDownloadTask, url=" + url
    }

    /**
     * Unsubscribes itself first, and a failed download returns without adding a parse step.
     */
    internal fun onDownloadFinish(e: Event) {
        val task: HttpGetTextTask = (e as TaskEvent).taskTarget as HttpGetTextTask
        task.onFinishSignal.remove(::onDownloadFinish)
        if (!task.isSuccess()) return
        // A finish from a task other than the current textDownloadTask is reported, but its text
        // is still parsed.
        if (task != textDownloadTask) {
            ErrorLog.putString("url", this.url)
            Logger.info("JsonDownloadTask.onDownloadFinish(), task=" + task.hashCode() + ", textDownloadTask=" + (textDownloadTask?.hashCode() ?: 0))
            ErrorLog.report(IllegalStateException("textDownloadTask and task mismatch"))
        }

        val text = task.text
        if (text == null) error("Required value was null.")

        if (DebugFlags.isDebug) {
            // the raw text is kept for debugging only
            this.debugText = text
        }
        // The raw text is kept only when the constructor asked for it.
        if (this.textResultNeeded) {
            this.text = text
        }
        this.add(ParseJsonTask(this, text))
    }

    /**
     * Builds a new text task on each call, copies over the owner's retry permission, headers and
     * body, and makes it the current textDownloadTask; doInit and doRetry both use it.
     */
    private fun load(manual: Boolean) {
        Logger.info("JsonDownloadTask.load(), url=" + this.url + ", this=" + this.hashCode())

        val task = HttpTaskFactory.createGetTextTask(url)
        task.manual = manual
        task.setOwnerName("JsonDownloadTask.name=" + name)
        task.setOwnerConstructionStack(constructionStack)
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishSignal.add(::onDownloadFinish)
        textDownloadTask = task
        task.headers = headers
        task.body = requestBody
        add(task)
    }

    override fun doInit() {
        val platform = AppEnvironment.threadController
        platform.checkThread()
        load(this.manual)
    }

    override fun doRetry(manual: Boolean) {
        Logger.info("JsonDownloadTask.doRetry(), url=" + url)
        load(manual)
    }

    /**
     * Typed views of json; each is null when json holds the other kind, a primitive, or nothing.
     */
    val jsonArray: JsonArray?
        get() = if (json is JsonArray) json!!.jsonArray else null

    val jsonObject: JsonObject?
        get() = if (json is JsonObject) if (json != null) json!!.jsonObject else null else null

    fun debugGetData(): String? {
        return debugText
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        json = null
    }

    protected open fun doJsonComplete() {

    }

    /**
     * Parses on the coroutine scope and keeps the result in parsedJson until doFinish passes it to
     * the host, so the host's json is set only after a successful finish.
     */
    inner class ParseJsonTask(private val host: JsonDownloadTask, private val text: String) : CoroutineTask(AppEnvironment.coroutineScope) {
        private var parsedJson: JsonElement? = null

        override fun doRun() {
            var parsedJson: JsonElement?
            try {
                parsedJson = JsonUtil.parse(this.text)
                this.parsedJson = parsedJson
            } catch (e: SerializationException) {
                this.errorFinish(RsError("loadError", translate("Error"), e.message))
                return
            } catch (e: IllegalStateException) {
                this.errorFinish(RsError("loadError", translate("Error"), e.message))
                return
            }

            val json = parsedJson
            if (json == null) {
                this.errorFinish(RsError("loadError", translate("Error"), "json is null"))
                return
            }

            // Only objects are checked for a server error, so arrays pass straight through.
            if (json is JsonObject) {
                val dispatchJson = this.parsedJson ?: error("json is null, url=" + host.url)
                val error = parseServerError(json)
                if (error != null) {
                    Logger.warning(host.name + ", server error: " + error)
                    this.errorFinish(error)
                    return
                }
            }
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            // A failed parse leaves host.json unchanged and skips doJsonComplete.
            if (!this.isSuccess()) return
            host.json = this.parsedJson
            this.parsedJson = null
            host.doJsonComplete()
        }
    }

    companion object {

        /**
         * Returns an error when "result" equals "failure", with the whole object as its details,
         * or when an "error" object exists, with its "$t" string as details; otherwise it returns
         * null. For example, {"error":{"$t":"x"}} gives details x.
         */
        fun parseServerError(json: JsonObject): RsError? {
            val result = JsonUtil.findString(json, "result")
            if (result != null && result == "failure") {
                val error = RsError("error", translate("Update error"))
                error.details = JsonUtil.stringify(json)
                return error
            }

            val errorNode = (JsonUtil.findElement(json, "error") as? JsonObject) ?: return null
            val errorDesc = JsonUtil.findString(errorNode, "\$t")
            val error = RsError("error", translate("Update error"))
            error.details = errorDesc
            return error
        }
    }
}
