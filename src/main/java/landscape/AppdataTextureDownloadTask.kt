/*
 * Downloads an appdata file identified by a server path and file id, then loads the downloaded
 * file as a bitmap texture. startLoadTask builds a composite holding a ThreadSwitchTask that runs
 * on the worker thread controller and contains an optional file-manager prepare task followed by
 * the download. The download's finish listener stores the result file path, and the main task's
 * finish listener then appends a bitmap load task for that path to the same composite. A loaded
 * texture gets a factory that can rebuild this task, and cancel and retry both act on the loadTask
 * field, which is cleared whenever the composite finishes.
 */
package landscape

import core.AppEnvironment
import core.Logger

import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.file.FileManager
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureLoadTaskFactory
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadSwitchTask

import yo.lib.mp.model.appdata.AppdataFileDownloadTask

internal class AppdataTextureDownloadTask(
    private val renderer: PixiRenderer,
    private val serverPath: String,
    private val fileId: Long
) : TextureLoadTask() {
    private lateinit var bitmapPath: String
    private var loadTask: CompositeTask? = null

    init {
        // Lets errors be retried, which reaches doRetry and builds a whole new download-and-load
        // chain.
        userCanRetryAfterError = true
    }

    /**
     * Reads bitmapPath, which only the download finish listener sets, so this must run after a
     * successful download.
     */
    private fun addBitmapLoadTask() {
        val task = TextureLoadTaskFactory.createBitmapTextureLoadTask(renderer, bitmapPath, texture)
        task.setFlags(getFlags())
        task.onFinishCallbackFun = { onTextureLoaded(it) }
        // Throws if the composite already finished or was cancelled, since both paths set loadTask
        // to null.
        checkNotNull(loadTask).add(task)
    }

    private fun onTextureLoaded(e: TaskEvent) {
        val task = e.taskTarget as MpBitmapTextureLoadTask
        Logger.info("task.isSuccess=${task.isSuccess()}, task.error=${task.error}")
        // On failure no texture is stored here.
        if (!task.isSuccess()) return
        val texture = task.requireTexture()
        val textureFactory = TextureTaskFactory(texture, renderer, serverPath, fileId, getFlags())
        // Lets the texture rebuild its loader later with the same server path, file id and flags.
        texture.setTaskFactory(textureFactory)
        this.texture = texture
    }

    // Recreates the download task for a texture that has to be loaded again.
    class TextureTaskFactory(private val texture: Texture, private val renderer: PixiRenderer, private val serverPath: String, private val fileId: Long, private val flags: Int): TextureLoadTask.TaskFactory() {
        /**
         * The new task gets the existing Texture, so a reload fills the same object rather than a
         * new one.
         */
        override fun create(): TextureLoadTask {
            val task = AppdataTextureDownloadTask(renderer, serverPath, fileId)
            task.texture = texture
            task.setFlags(flags)
            return task
        }
    }

    private fun storeResultPath(task: FileDownloadTask) {
        bitmapPath = checkNotNull(task.getResultFile()).getPath()
    }

    private fun createFileDownloadTask(): FileDownloadTask {
        val task = AppdataFileDownloadTask(serverPath, fileId)
        task.onFinishCallback = FileDownloadFinishListener(task, this)
        return task
    }

    private class FileDownloadFinishListener(private val task: AppdataFileDownloadTask, private val owner: AppdataTextureDownloadTask): Task.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            // On cancel or error, bitmapPath stays unset.
            if (task.isCancelled) return
            if (task.error != null) return
            owner.storeResultPath(task)
        }
    }

    private fun startLoadTask() {
        val t = CompositeTask()
        loadTask = t
        t.name = "AppdataTextureDownloadTask.loadTask"
        t.onFinishCallback = object : Task.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                // Cleared first, so a later doCancel finds nothing left to cancel.
                loadTask = null
                val error = t.error
                Logger.info("loadTask.error=${error}, serverPath=${serverPath}, isCancelled=${t.isCancelled}")

                // A cancelled composite ends silently, while an error is passed on to this task
                // through errorFinish.
                if (t.isCancelled) return
                if (error != null) errorFinish(error)
            }
        }

        val mainTask = ThreadSwitchTask(AppEnvironment.workerThreadController, object: TaskBuilder {
            override fun build(): Task {
                val c = CompositeTask()
                c.name = "AppdataTextureDownloadTask.c"
                val prepareTask = FileManager.createPrepareTask()
                if (prepareTask != null) {
                    c.add(prepareTask, false, "successive")
                }
                c.add(createFileDownloadTask(), false, "successive")
                return c
            }
        })

        // The listener gets the task and owner as fields rather than capturing them in a lambda.
        mainTask.onFinishCallback = MainTaskFinishListener(mainTask, this)
        t.add(mainTask)
        // The composite becomes a child of this task before it is started.
        add(t)
        t.start()
    }

    private class MainTaskFinishListener(private val task: ThreadSwitchTask, private val owner: AppdataTextureDownloadTask): Task.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            Logger.info("mainTask.onFinishCallback(), mainTask.isSuccess=${task.isSuccess()}, mainTask.isCancelled=${task.isCancelled}")
            if (!task.isSuccess()) return
            owner.addBitmapLoadTask()
        }
    }

    override fun doCancel() {
        // When nothing is loading, there is nothing to do.
        val t = loadTask ?: return
        if (t.isRunning) t.cancel()
        loadTask = null
    }

    override fun doInit() {
        startLoadTask()
    }

    /**
     * The retry flag is not read here, so user-triggered and automatic retries behave the same.
     */
    override fun doRetry(userInitiated: Boolean) {
        startLoadTask()
    }
}
