/*
 * Brings the landscape showcase up to date as a composite task. doInit reads the cached model
 * through the repository, and afterRead then takes one of three paths: it downloads the full
 * showcase when nothing is cached, fetches only the server version timestamp when the check has
 * timed out or is forced, or stops. Each network or mock-file step is added as a child task whose
 * finish handler passes its result to afterDownload or afterVersionDownload. Those handlers set
 * isSaveRequired, and doFinish then writes the repository once, asynchronously. A companion flag
 * shared by all instances rejects a second run that starts before the first one finishes.
 */
package yo.lib.mp.model.landscape

import core.AppEnvironment
import core.DebugFlags
import core.Logger
import i18n.translate
import kotlinx.serialization.json.JsonObject
import landscape.tasks.ErrorLog
import rs.lib.mp.RsError
import rs.lib.mp.file.TextFileLoadTask
import rs.lib.mp.file.FileLoaders
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ServerShowcaseModel
import yo.lib.mp.model.landscape.showcase.ServerShowcaseVersionModel
import yo.lib.mp.model.landscape.showcase.ShowcaseResponseWrapper

/**
 * loads showcase from cache, verifies timestamp from server and downloads new version if necessary.
 */
class LoadShowcaseTask(private val repository: LandscapeShowcaseRepository) : CompositeTask() {
    /**
     * Forces the version check even if it has not timed out.
     */
    var forceVersionCheck = false
    /**
     * The mock asset path is taken only when this flag and DebugFlags.isDebug are both true.
     */
    private var isUsingMockShowcase = false
    /**
     * Set after a successful download or version check, so that doFinish persists the updated
     * model once rather than after each step.
     */
    private var isSaveRequired = false

    override fun doFinish(e: TaskEvent) {
        // Clears the static guard set in doInit, so that a later instance can run again.
        ourAssertIsRunning = false
        if (isSaveRequired) {
            repository.writeAsync()
        }
        super.doFinish(e)
    }

    /**
     * If the model is already loaded, it continues at once; otherwise it starts the database read
     * and adds an EmptyTask that completes only when onReadShowcaseFinished fires, which keeps the
     * composite task from finishing before the cache has been read.
     */
    internal fun read() {
        val didLoad = repository.showcaseModel.isLoaded
        if (didLoad) {
            Logger.info(LOG_TAG, "read: model already loaded from cache")
            afterRead()
            return
        }
        Logger.info(LOG_TAG, "read: waiting for cache load")
        val task = EmptyTask()
        repository.readShowcaseDatabase()
        repository.onReadShowcaseFinished.add(object : () -> Unit {
            override fun invoke() {
                // The listener removes itself before doing its work, so a later read signal cannot
                // call afterRead again for this task.
                repository.onReadShowcaseFinished.remove(this)
                afterRead()
                task.done()
            }
        })
        add(task, false, "successive")
    }

    /**
     * Merges the downloaded raw JSON and parsed model into the cached model and stamps the version
     * check time, so that the next run can skip the check until it times out.
     */
    internal fun afterDownload(wrapper: ShowcaseResponseWrapper) {
        AppEnvironment.threadController.checkThread()
        val model = repository.showcaseModel
        model.updateWithServerJson(wrapper.json, wrapper.serverShowcase)
        updateLandscapeServerInfos(wrapper.serverShowcase)
        model.versionCheckTimestamp = AppEnvironment.currentTimeMs()
        isSaveRequired = true
    }

    /**
     * Creates or updates the LandscapeInfo for each server landscape, keyed by its resolved photo
     * id, and sets its premium flag.
     */
    private fun updateLandscapeServerInfos(serverShowcaseModel: ServerShowcaseModel) {
        for (groupModel in serverShowcaseModel.groups) {
            for ((landscapeIndex, landscapeModel) in groupModel.landscapes.withIndex()) {
                val id = landscapeModel.id.toString()
                val photoId = LandscapeServer.resolvePhotoLandscapeId(id)
                var info: LandscapeInfo? = LandscapeInfoCollection.getOrNull(photoId)
                if (info == null) {
                    info = LandscapeInfo(photoId)
                }
                var serverInfo = info.serverInfo
                if (serverInfo == null) {
                    serverInfo = ServerLandscapeInfo()
                }
                var isPremium = landscapeModel.isPremium
                // When the server leaves isPremium unset, only the first landscape of a group is
                // free. For example, index 0 gives false, and index 2 in a premium group gives
                // true. A non-premium group makes every entry non-premium.
                if (isPremium == null) {
                    isPremium = landscapeIndex > 0
                }
                serverInfo.premium = isPremium && groupModel.isPremium
                info.serverInfo = serverInfo
                // An info already in the collection is updated in place and is not put again.
                if (LandscapeInfoCollection.getOrNull(photoId) == null) {
                    LandscapeInfoCollection.put(info)
                }
                info.invalidateAll()
                info.apply()
            }
        }
    }

    private fun afterRead() {
        AppEnvironment.threadController.checkThread()
        val model = repository.showcaseModel
        if (!model.isLoaded) {
            downloadShowcase()
            return
        }
        // A loaded model with a fresh version check needs no network call unless forceVersionCheck
        // is set.
        if (!model.isVersionCheckTimedOut && !forceVersionCheck) {
            return
        }

        downloadShowcaseTimestamp()
    }

    private fun createShowcaseDownloadTask(): Task {
        if (isUsingMockShowcase && DebugFlags.isDebug) {
            val fileLoadTask = FileLoaders.createTextLoadTask("assets://showcase/showcase.json")
            // The mock result is posted to the controller thread, because the handlers it reaches
            // call checkThread.
            fileLoadTask.onFinishSignal.add({ _: TaskEvent ->
                AppEnvironment.threadController.post {
                    handleMockShowcaseLoaded(fileLoadTask)
                }
            })
            return fileLoadTask
        }
        val task = JsonDownloadTask(buildShowcaseUrl(), true)
        task.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // A cancelled download is ignored without reporting an error.
                if (task.isCancelled) return
                val json = task.jsonObject
                var isError = task.error != null || json == null
                Logger.info(LOG_TAG, "showcaseDownload: success=" + !isError)
                if (isError) {
                    // The error is logged only when the response parsed as JSON but was not an
                    // object, together with the raw text for diagnosis.
                    if (task.json != null && task.json !is JsonObject) {
                        ErrorLog.putString("json", task.text)
                        ErrorLog.logException(IllegalStateException("Invalid json response"))
                    }
                    errorFinish(RsError("showcaseDownloadError", translate("Error")))
                    return
                }
                // This check cannot fail here, because the null case returned above.
                checkNotNull(json)
                val serverModel = ServerShowcaseModel.fromJson(json)
                val wrapper = ShowcaseResponseWrapper(checkNotNull(task.text), serverModel)
                afterDownload(wrapper)
            }
        }
        return task
    }

    private fun downloadShowcase() {
        AppEnvironment.threadController.checkThread()
        val task = createShowcaseDownloadTask()
        add(task)
    }

    /**
     * Fetches only the server version timestamp, or the mock asset in debug, and passes it to
     * afterVersionDownload.
     */
    private fun downloadShowcaseTimestamp() {
        Logger.info(LOG_TAG, "downloadVersion")
        AppEnvironment.threadController.checkThread()
        val url = buildCheckVersionUrl()
        val task: Task
        if (isUsingMockShowcase && DebugFlags.isDebug) {
            val fileLoadTask = FileLoaders.createTextLoadTask("assets://showcase/showcase.json")
            fileLoadTask.onFinishSignal.add {
                AppEnvironment.threadController.post {
                    handleMockShowcaseVersionLoaded(fileLoadTask)
                }
            }
            task = fileLoadTask
        } else {
            val downloadTask = JsonDownloadTask(url)
            downloadTask.onFinishSignal.add { handleDownloadFinish(downloadTask) }
            task = downloadTask
        }
        add(task, true)
    }

    private fun handleDownloadFinish(task: JsonDownloadTask) {
        // A cancelled download is ignored without reporting an error.
        if (task.isCancelled) return
        val json = task.jsonObject
        val isError = task.error != null || json == null
        Logger.info(LOG_TAG, "downloadVersion: success=" + !isError)
        if (isError) {
            if (task.json != null && task.json !is JsonObject) {
                ErrorLog.putString("json", task.text)
                ErrorLog.logException(IllegalStateException("Invalid json response"))
            }
            errorFinish(RsError("versionUpdateError", translate("Error")))
            return
        }

        // A response without versionTimestamp throws here rather than being treated as a mismatch.
        val serverVersionWrapper = ServerShowcaseVersionModel.fromJson(checkNotNull(json))
        val serverTimestamp = checkNotNull(serverVersionWrapper.versionTimestamp)
        afterVersionDownload(serverTimestamp)
    }

    private fun handleMockShowcaseVersionLoaded(fileLoadTask: TextFileLoadTask) {
        val text = fileLoadTask.text
        // If the mock asset has no text, the task stops without an error and without touching the
        // model.
        if (text == null) return
        val json = JsonUtil.parse(text)
        val serverModel = ServerShowcaseVersionModel.fromJson(json)
        afterVersionDownload(checkNotNull(serverModel.versionTimestamp))
    }

    private fun handleMockShowcaseLoaded(fileLoadTask: TextFileLoadTask) {
        val text = fileLoadTask.text
        if (text == null) return
        val json = JsonUtil.parse(text)
        val serverModel = ServerShowcaseModel.fromJson(json)
        val wrapper = ShowcaseResponseWrapper(checkNotNull(fileLoadTask.text), serverModel)
        afterDownload(wrapper)
    }

    /**
     * The timestamps are compared as plain strings. Any difference, including a missing local
     * value, triggers a full showcase download; a match only refreshes the check time.
     */
    private fun afterVersionDownload(serverTimestamp: String) {
        AppEnvironment.threadController.checkThread()
        val model = repository.showcaseModel
        val clientTimestamp = model.serverModel.versionTimestamp
        Logger.info(LOG_TAG, "afterVersionDownload: server=$serverTimestamp, local=$clientTimestamp")
        if (serverTimestamp != clientTimestamp) {
            downloadShowcase()
            return
        }
        model.versionCheckTimestamp = AppEnvironment.currentTimeMs()
        isSaveRequired = true
    }

    override fun doInit() {
        AppEnvironment.threadController.checkThread()
        Logger.info(LOG_TAG, "RequestShowcaseTask.doInit(): forced=" + forceVersionCheck)
        // The guard lives in the companion object, so it blocks concurrent runs across all
        // instances, not just a rerun of this one.
        if (ourAssertIsRunning) throw IllegalStateException("Already running")
        ourAssertIsRunning = true
        read()
    }

    companion object {
        const val LOG_TAG = "LoadShowcaseTask"
        /**
         * Set in doInit and reset in doFinish.
         */
        private var ourAssertIsRunning = false
        @JvmField
        var ourShowcaseIntroductionVersionCode = 0

        fun buildCheckVersionUrl(): String {
            return buildString {
                append(LandscapeServer.URL)
                append("/api/showcase")
                append("?version_only=true")
            }
        }

        fun buildShowcaseUrl(): String {
            return buildString {
                append(LandscapeServer.URL)
                append("/api/showcase")
            }
        }
    }
}
