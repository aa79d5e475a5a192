/*
 * Resolves the landscape factory for the id. If the registry has no factory for it, the manager's
 * default landscape id is used instead. It then syncs a LandscapeInfo as a child task. Only after
 * that sync succeeds does the listener create the landscape, set it up and add the landscape's own
 * load task as a further child. The `loaded` flag records that setup ran, and doFinish uses it to
 * decide whether to log load time and, on cancel, to dispose the landscape.
 */
package landscape2

import core.AppEnvironment
import core.Logger
import landscape.Landscape
import render.LandscapeContext
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(
    context: LandscapeContext,
    landscapeId: String,
): LandscapeTask(context, landscapeId) {
    /**
     * Becomes true only once setup has run; doFinish logs timing and may dispose only when it is
     * set.
     */
    private var loaded = false
    private lateinit var glInfo: LandscapeInfo

    init {
        name = "LandscapeClassLoadTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        super.doInit()
        val registry = context.getLandscapeRegistry()
        val factory = registry.getLandscapeFactory(landscapeId) ?: run {
            Logger.warning("landscape not found, id=$landscapeId")
            // Overwrites the inherited id, so the info, the task name in logs and later steps all
            // refer to the fallback landscape.
            landscapeId = YoModel.landscapeManager.defaultLandscapeId
            // If even the default id has no factory, error() throws IllegalStateException and init
            // fails.
            registry.getLandscapeFactory(landscapeId) ?: error("landscape not found landscapeId=$landscapeId, defaultLandscapeId=${YoModel.landscapeManager.defaultLandscapeId}")
        }
        glInfo = LandscapeInfo(landscapeId)
        val loadTask = glInfo.syncToMainInfo()
        // The factory is passed to the listener, so no Landscape is created until the info sync
        // has finished.
        loadTask.onFinishCallback = LandscapeInfoLoadListener(loadTask, this, factory)
        add(loadTask, false)
    }

    private class LandscapeInfoLoadListener(
        private val task: Task,
        private val loadTask: LandscapeClassLoadTask,
        private val factory: () -> Landscape,
    ): Task.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            // A failed or cancelled sync leaves the landscape unset and loaded false.
            if (!task.isSuccess()) return
            loadTask.setLandscape(factory())
            // If the new landscape or the renderer is already disposed, setup is skipped and
            // loaded stays false, so doFinish will not dispose it again.
            if (loadTask.landscape.isDisposed()) return
            if (loadTask.context.getRenderer().isDisposed()) return
            // Setup requires the synced info to contain at least one view; an empty list throws.
            check(loadTask.glInfo.views.isNotEmpty())
            loadTask.landscape.setup(loadTask.context, loadTask.glInfo)
            loadTask.loaded = true
            loadTask.add(loadTask.landscape.createLoadTask(), false)
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (loaded) {
            val info = checkNotNull(landscape.getInfo())
            Logger.info("\"${info.manifest.name}\" landscape load time: ${(AppEnvironment.currentTimeMs() - startMs)/1000f} sec")
        }
        // Only a landscape that was set up is disposed on cancel; one created but abandoned at the
        // disposed checks above is left alone.
        if (isCancelled && loaded) {
            landscape.dispose()
        }
    }
}
