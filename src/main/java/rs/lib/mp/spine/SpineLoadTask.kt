/*
 * Loads a Spine atlas, its skeleton files and the atlas PNG on the renderer's thread, then builds
 * a SpineObject. Loads are deduplicated through the shared loadingObjects map, keyed by a hash of
 * the renderer and paths. A later task for the same hash copies the earlier task's object, waiting
 * for it to finish if needed. Otherwise a child CompositeTask loads the files, and its finish
 * callback checks the bytes before creating the object.
 */
package rs.lib.mp.spine

import core.AppEnvironment
import core.DebugFlags
import core.Logger
import landscape.tasks.ErrorLog
import i18n.translate
import rs.lib.mp.RsError
import rs.lib.mp.file.BinaryFileLoadTask
import rs.lib.mp.file.FileLoaders
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.EmptyTask

/**
 * Multiple tasks are executed
 */
class SpineLoadTask(
    var renderer: PixiRenderer,
    var folder: String,
    var atlasPath: String, var skelPaths: Array<String>) : CompositeTask() {

    /**
     * Set on success, either built here or copied from another task with the same hash.
     */
    var obj: SpineObject? = null

    /**
     * Gives this task its own copy of the object while sharing the original texture. If the other
     * task finished without an object, this task ends with an error.
     */
    private fun copyObject(task: SpineLoadTask) {
        val obj = task.obj
        if (obj != null) {
            val copy = obj.copy()
            this.obj = copy
            copy?.texture = obj.texture
        } else {
            errorFinish(RsError("loadError", translate("Error"), "Spine load failed, atlasPath=$atlasPath"))
        }
    }

    override fun doInit() {
        renderer.threadController.post {
            val t = AppEnvironment.currentTimeMs()
            val hash = SpineObject.getHash(renderer, atlasPath, skelPaths.toList())
            // An entry is reused only if it is still running or finished successfully. A finished
            // task that failed or was cancelled falls through to a fresh load, which replaces it
            // in the map.
            if (loadingObjects[hash]?.let { !it.isFinished || it.isSuccess() } == true) {
                val task = loadingObjects[hash] ?: throw IllegalStateException("Required value was null.")
                if (task.isFinished) {
                    copyObject(task)
                } else {
                    // Wait for the task already loading the same spine and copy its result
                    val manualTask = EmptyTask()
                    // The started EmptyTask child is marked done only after the copy, so this
                    // task's children include one that completes with the other task.
                    this.add(manualTask)
                    manualTask.start()
                    task.onFinishSignal.add {
                        this@SpineLoadTask.copyObject(task)
                        manualTask.done()
                    }
                }
                return@post
            }
            // Zip archives separate archive and entry with ':'. For example, folder "a.zip" with
            // atlas "x" gives "a.zip:x.atlas", while a plain folder gives "dir/x.atlas".
            var sep = "/"
            if (folder.endsWith(".zip")) {
                sep = ":"
            }
            val folder = this.folder + sep
            val task = CompositeTask()
            // Child order matters to the finish callback: the atlas is at index 0, then one child
            // per skeleton path in order, then the texture task.
            task.add(FileLoaders.createLoadTask(folder + atlasPath + ".atlas"))
            for (e in skelPaths) {
                task.add(FileLoaders.createLoadTask(folder + e))
            }
            val texTask = renderer.textureManager.createBitmapLoadTask(renderer, folder + atlasPath + ".png", 12)
            task.add(texTask)
            task.onFinishCallbackFun = l@{
                if (task.isCancelled) {
                    this.cancel()
                    return@l
                }
                if (!task.isSuccess()) {
                    return@l
                }
                if (!task.isFinished) {
                    ErrorLog.report(IllegalStateException("Spine task is not finished"))
                    this.cancel()
                    return@l
                }
                if (this.renderer.threadController.isDisposed()) {
                    ErrorLog.report(IllegalStateException("Renderer disposed already unexpectedly"))
                    this.cancel()
                    return@l
                }
                val atlasData = (task.children[0] as BinaryFileLoadTask).getBytes()
                var list = ArrayList<ByteArray>()
                var i = 1
                val n = task.children.size
                // Scans from index 1 while children are binary loads, so the scan stops at the
                // texture task. skelPaths[i - 1] maps child i back to its path.
                while (i < n && task.children[i] is BinaryFileLoadTask) {
                    val skelLoadTask = task.children[i] as BinaryFileLoadTask
                    val data = skelLoadTask.getBytes()
                    if (data == null) {
                        Logger.error("SpineLoadTask.doInit() Data read failed for: " + skelPaths[i - 1])
                        this.cancel()
                        return@l
                    }
                    // Skeleton data of 16 bytes or fewer cancels the whole load.
                    if (data.size <= 16) {
                        Logger.error("SpineLoadTask.doInit() Data is too small for: " + skelPaths[i - 1])
                        this.cancel()
                        return@l
                    }
                    list.add(data)
                    i += 1
                }
                val obj = SpineObject(this.renderer, this.atlasPath, this.skelPaths.toList(), atlasData, list)
                obj.texture = texTask.texture
                this.obj = obj
                if (DebugFlags.isDebug) {
                    Logger.info(
                        "{ " +
                                skelPaths.fold("", { acc, s -> acc + s + " " }) + "} loaded in " + (AppEnvironment.currentTimeMs() - t) +
                                " ms"
                    )
                }
            }
            // Registered before the child starts, so a later request for the same hash, posted to
            // this same thread, finds this task and waits on it.
            loadingObjects[hash] = this
            this.add(task)
            task.start()
        }
    }

    companion object {

        // Tasks by spine hash, so that a second request for the same spine reuses the first load
        internal var loadingObjects: MutableMap<UInt, SpineLoadTask> = mutableMapOf()

        fun remove(ob: SpineObject) {
            // Removal is posted to the renderer thread, the same thread where doInit reads and
            // writes the map.
            ob.renderer.threadController.post {
                this.loadingObjects.remove(ob.hash)
            }
        }
    }
}
