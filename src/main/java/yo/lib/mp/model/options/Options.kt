/*
 * Owns the options tree rooted at GeneralOptions and saves it as JSON to options.json in the app
 * files folder. A change calls invalidate, which marks the ValidateAction dirty; when that action
 * runs, onValidate fires onBeforeSave, saves, and then fires onChange, while apply runs the
 * validation at once. Only one SaveTask writes at a time, and saves asked for meanwhile collapse
 * into one follow-up write. isLoaded and enableModifications must be set first, or validation and
 * invalidate throw.
 */
package yo.lib.mp.model.options

import core.AppEnvironment
import core.Logger
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.event.SimpleSignal
import rs.lib.mp.file.PlatformPaths
import rs.lib.mp.json.JsonDiskSaveTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ValidateAction

open class Options {
    @JvmField
    var onChange = Signal<Any?>()
    @JvmField
    var onSaveTaskLaunch = Signal<TaskEvent>()

    var onBeforeSave: SimpleSignal = SimpleSignal()

    val path = PlatformPaths.filesDirPath + "/" + DEFAULT_FILE_NAME

    var isLoaded = false
    @JvmField
    var loadTask: OptionsLoadTask? = OptionsLoadTask()

    private var isModificationsEnabled = false
    private var isMainThreadProtectionEnabled = false
    private var runningSaveTask: SaveTask? = null
    /**
     * Set by save while a write is running and consumed by onSaveTaskFinish.
     */
    private var isSavePending = false

    private val validateAction: ValidateAction
    private val onSaveTaskFinish: EventListener<TaskEvent>

    init {
        Logger.info("Options, path=$path")
        validateAction = ValidateAction(::onValidate, "Options.validate")
        onSaveTaskFinish = object : EventListener<TaskEvent> {
            override fun onEvent(e: TaskEvent) {
                // The finished task is detached and cleared first, so the follow-up save below
                // becomes the only running write.
                runningSaveTask?.onFinishSignal?.remove(this)
                runningSaveTask = null
                if (!isSavePending) return
                isSavePending = false
                // The JSON is built now rather than when the save was asked for, so the follow-up
                // carries every change made meanwhile. For example, three saves during one write
                // give exactly one extra write.
                val json = writeJson()
                runningSaveTask = SaveTask(json).apply {
                    onFinishSignal.add(this@Options.onSaveTaskFinish)
                    start()
                }
                Logger.info("Options, save finish")
            }
        }
    }

    fun apply(): Options {
        validateAction.validate()
        return this
    }

    fun invalidate() {
        // Throws until enableModifications has been called, and the thread check runs before the
        // validation is scheduled.
        if (!this.isModificationsEnabled) throw IllegalStateException("Options modification is not allowed yet")
        AppEnvironment.threadController.checkThread()
        validateAction.invalidate()
    }

    internal fun onValidate() {
        val e = AppEnvironment.threadController
        e.checkThread()
        if (!isLoaded) throw IllegalStateException("Options are not loaded yet")
        onBeforeSave.dispatch()
        save()
        onChange.dispatch(null)
    }

    fun readJson(json: JsonObject?) {
        root.readJson(json)
    }

    fun writeJson(): JsonObject {
        val buffer: MutableMap<String, JsonElement> = HashMap()
        root.writeJson(buffer)
        return JsonObject(buffer)
    }


    private fun save() {
        Logger.info("Options.save()")
        AppEnvironment.threadController.checkThread()
        if (runningSaveTask != null) {
            Logger.info("Options.save(), Attempt to save while saving")
            isSavePending = true
            return
        }
        val json = writeJson()
        val task = SaveTask(json)
        runningSaveTask = task
        task.onFinishSignal.add(onSaveTaskFinish)
        task.start()
    }

    fun disableModifications() {
        isModificationsEnabled = false
    }

    fun enableMainThreadProtection() {
        isMainThreadProtectionEnabled = true
    }

    fun enableModifications() {
        isModificationsEnabled = true
    }

    companion object {
        private const val DEFAULT_FILE_NAME = "options.json"
        @JvmField
        var LOAD_TEST_FILE = false
        var areChildrenAdded = false
        /**
         * Every node is attached to this shared root once, in the companion initializer, so all
         * Options instances read and write one tree.
         */
        val root: OptionsNode = GeneralOptions
        init {
            root.addChild(WeatherOptions)
            root.addChild(UserWeatherOptions)
            root.addChild(UnitSystemOptions)
            root.addChild(LicenseOptions)
            root.addChild(UiOptions)
            root.addChild(SoundOptions)
            root.addChild(DebugOptions)
            root.addChild(GameOptions)
            root.addChild(EggHuntOptions)
            root.addChild(BillingOptions)
        }
    }

    /**
     * After the base start runs, announces each write through onSaveTaskLaunch, with the task as
     * the event target.
     */
    private inner class SaveTask(json: JsonObject) : JsonDiskSaveTask(path, json) {
        override fun doStart() {
            super.doStart()
            val e = TaskEvent(TaskEvent.startType)
            e.setTarget(this)
            onSaveTaskLaunch.dispatch(e)
        }
    }
}
