/*
 * Loads a sprite tree shipped as a zip. A ThreadSwitchTask on the app thread runs a LoadTask,
 * which first waits for any pending cache purge and then downloads the zip. After the download it
 * switches to the renderer thread, where SpriteTreeDiskLoadTask reads the unpacked files and its
 * spriteTree is stored. mainThreadTask tracks the current thread-switch child so that cancel and
 * retry can act on it, and a retry builds a fresh one, refusing while the previous one runs. In
 * beta builds a companion map keyed by zip URL reports two tasks for the same URL and renderer
 * running at once.
 */
package landscape2

import core.AppEnvironment
import landscape.Landscape
import core.DebugFlags
import core.Logger
import landscape.tasks.ErrorLog
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.file.LocalFile
import rs.lib.mp.file.PlatformPaths
import rs.lib.mp.file.SpriteTreeCache
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.ThreadSwitchTask

class SpriteTreeDownloadTask(
    val landscape: Landscape,
    val fileName: String,
    private val spriteIndex: Int,
    dirUrl: String,
    dirPath: String,
) : SpriteTreeTask(landscape.renderer) {
    companion object {
        /**
         * Shared by all instances and used only in beta builds; holds one entry per zip URL,
         * removed again in doFinish.
         */
        private val pendingTasks = HashMap<String, SpriteTreeDownloadTask>()

        private fun buildZipUrl(
            fileName: String,
            spriteIndex: Int,
            dirUrl: String,
            task: SpriteTreeDownloadTask,
        ): String {
            val name = "${fileName}_$spriteIndex.zip"
            val url = "$dirUrl/$name"
            // Example: fileName "a", spriteIndex 3 and cacheBust 7 give dirUrl + "/a_3.zip?7";
            // with cacheBust 0 the query is omitted.
            return if (task.cacheBust != 0) "$url?${task.cacheBust}" else url
        }
    }

    val readySignal = Signal<Any?>()
    /**
     * Built on first access and then fixed, so cacheBust must be set before doInit or toString
     * reads zipUrl.
     */
    private val zipUrlLazy = lazy { buildZipUrl(fileName, spriteIndex, dirUrl, this) }
    private val zipUrl: String get() = zipUrlLazy.value

    private val dirFile = LocalFile(PlatformPaths.filesDirPath, dirPath)
    private var cacheDirFile = PlatformPaths.externalCacheDirPath?.let { LocalFile(it, dirPath) }

    // Appended to the zip URL as a query string when not 0
    var cacheBust: Int = 0
    /**
     * Handed to every SpriteTreeDiskLoadTask built after a successful download.
     */
    var attempts: Int = 2

    private var mainThreadTask: ThreadSwitchTask? = null
    /**
     * Captured only in beta builds so a duplicate launch can report where the earlier task was
     * created.
     */
    private var creationStack: RuntimeException? = null
    private var stageName: String? = null

    init {
        // The constructor must run on the renderer's thread.
        renderer.threadController.checkThread()
        if (DebugFlags.isBetaBuild) {
            creationStack = RuntimeException()
            val stage = checkNotNull(renderer.getStage())
            stageName = stage.name
        }
        userCanRetryAfterError = true
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // Drops the entry by URL, whatever task is currently registered under it.
        if (DebugFlags.isBetaBuild) pendingTasks.remove(zipUrl)
        if (isCancelled) {
            // Only a switch task that is still running is cancelled explicitly.
            mainThreadTask?.let { task ->
                if (task.isRunning) {
                    Logger.info("Before mainThreadTask.cancel()")
                    task.cancel()
                }
            }
        }
        // Cleared so that a later doRetry does not see a stale task as running.
        mainThreadTask = null
    }

    override fun doInit() {
        name = "SpriteTreeDownloadTask(), $zipUrl"
        val stage = checkNotNull(renderer.getStage())
        if (DebugFlags.isBetaBuild) {
            creationStack = RuntimeException()
            stageName = stage.name
            val pending = pendingTasks[zipUrl]
            // A duplicate counts only when the pending task uses a renderer with the same hash
            // code.
            if (pending != null && pending.renderer.hashCode() == renderer.hashCode()) {
                ErrorLog.putString("stageName", stageName)
                ErrorLog.putString("zipUrl", zipUrl)
                ErrorLog.putBoolean("pending.finished", pending.isFinished)
                ErrorLog.putBoolean("pending.cancelled()", pending.isCancelled)
                ErrorLog.putString("pending.error", "" + pending.error)
                ErrorLog.putInt("renderer.hash", renderer.hashCode())
                ErrorLog.putInt("pending.renderer.hash", pending.renderer.hashCode())
                pending.creationStack?.let { ErrorLog.putString("pending.stack", Logger.getStackTrace(it, true)) }
                ErrorLog.report(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
            }
            // Registered after the check, replacing any earlier entry for this URL.
            pendingTasks[zipUrl] = this
        }
        val task = ThreadSwitchTask(AppEnvironment.threadController, LoadTaskFactory())
        task.name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=$zipUrl"
        task.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Propagates cancellation of the inner switch task to this task; the isCancelled
                // check stops it from acting when this task was cancelled first.
                if (!isCancelled && task.isCancelled) {
                    cancel()
                }
            }
        }
        add(task)
        mainThreadTask = task
    }

    override fun doRetry(manual: Boolean) {
        // Clears the last error before a new attempt.
        error = null
        val previous = mainThreadTask
        // Starting a second load while one still runs is refused with an exception.
        if (previous != null && previous.isRunning) {
            throw IllegalStateException("mainThreadTask is running.")
        }

        val factory = LoadTaskFactory()
        // Reaches LandscapeZipDownloadTask.setManual through the LoadTask built from this factory.
        factory.manual = manual

        val retryTask = ThreadSwitchTask(AppEnvironment.threadController, factory)
        retryTask.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=$zipUrl"
        // Same cancellation propagation as the switch task created in doInit.
        retryTask.onFinishCallback = Task.FinishCallback { if (!isCancelled && retryTask.isCancelled) cancel() }
        add(retryTask)
        mainThreadTask = retryTask
    }

    override fun toString(): String = super.toString() + ", zipUrl=$zipUrl"

    private inner class LoadTaskFactory : TaskBuilder {
        /**
         * Read when build() creates the LoadTask, so it must be set before the switch task runs.
         */
        var manual = false

        override fun build(): Task = LoadTask(manual)
    }

    private inner class LoadTask(private val manual: Boolean) : CompositeTask() {
        private var mainTask: ThreadSwitchTask? = null
        private val finishListener = ZipDownloadFinishListener(this@SpriteTreeDownloadTask, this)

        private fun waitPurgeTask(): Task? {
            // A null result means no purge is pending, and doInit starts loading at once.
            val task = SpriteTreeCache.createWaitPurgeTask() ?: return null
            task.onStartSignal.add { Logger.info("waitPurgeTask.onStart()") }
            task.onFinishCallback =
                object : Task.FinishCallback {
                    override fun onFinish(e: TaskEvent) {
                        Logger.info("waitPurgeTask.onFinish()")
                        // Loading starts when the purge wait finishes, whatever its outcome.
                        onWaitPurgeFinish()
                    }
                }
            return task
        }

        private fun onWaitPurgeFinish() {
            startLoading()
        }

        private fun startLoading() {
            SpriteTreeCache.registerLoadTask(this)
            val task = LandscapeZipDownloadTask(landscape, fileName, spriteIndex)
            // The zip is expected to contain fileName plus ".png" and ".bin".
            val files =
                listOf(
                    fileName + ".png",
                    fileName + ".bin",
                )
            task.setFileNames(files)
            task.setManual(manual)
            task.onFinishCallback = finishListener
            add(task)
        }

        override fun doInit() {
            name = "LoadTask(), fileName=$fileName"
            val task = waitPurgeTask()
            if (task != null) {
                add(task)
                return
            }

            startLoading()
        }

        override fun doStart() {
            super.doStart()
            // Fires each time a LoadTask starts, so once per attempt and before the download has
            // finished.
            readySignal.dispatch(null)
        }

        override fun doFinish(e: TaskEvent) {
            super.doFinish(e)
            if (isSuccess()) {
                // Throws if the LoadTask succeeded without the finish listener having set
                // mainTask.
                val diskLoadTask = checkNotNull(mainTask).target as SpriteTreeDiskLoadTask
                spriteTree = diskLoadTask.spriteTree
                // A success with no sprite tree is reported, but spriteTree is left null.
                if (spriteTree == null) {
                    val error = diskLoadTask.error
                    ErrorLog.putString("diskLoadTask.error", error?.toString())
                    ErrorLog.putBoolean("diskLoadTask.isSuccess", diskLoadTask.isSuccess())
                    ErrorLog.putBoolean("diskLoadTask.isStarted", diskLoadTask.isStarted)
                    ErrorLog.report(IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            // Cleared so that a retry's LoadTask starts without a leftover disk task.
            mainTask = null
        }

        private inner class ZipDownloadFinishListener(
            private val task: SpriteTreeDownloadTask,
            private val loadTask: LoadTask,
        ) : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val zipTask = event.taskTarget as LandscapeZipDownloadTask
                // A failed download adds no disk load step.
                if (!zipTask.isSuccess()) return

                // With the renderer already disposed, the LoadTask finishes with an error instead
                // of scheduling work on that renderer's thread.
                if (task.renderer.isDisposed()) {
                    loadTask.errorFinish(RsError("error", "Error"))
                    return
                }

                // The disk load is built and run on the renderer's thread.
                val mainTask = ThreadSwitchTask(task.renderer.threadController, ZipTaskFactory(task, zipTask))
                loadTask.add(mainTask)
                loadTask.mainTask = mainTask
            }

            private inner class ZipTaskFactory(
                private val task: SpriteTreeDownloadTask,
                private val zipTask: LandscapeZipDownloadTask,
            ) : TaskBuilder {
                override fun build(): Task {
                    val diskLoadTask = SpriteTreeDiskLoadTask(
                        task.renderer,
                        zipTask.getTargetDir().getPath() + "/" + zipTask.getDirName(),
                        task.attempts
                    )
                    // Copies the outer task's options onto the disk load.
                    diskLoadTask.setOptions(task.getOptions())
                    return diskLoadTask
                }
            }
        }
    }
}
