package app.actor

import context.LandscapeContextDelta
import landscape.LandscapeView
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class LandscapeSpineActor(
    landscapeView: LandscapeView,
    private val body: DisplayObject
) : LandscapeActor(landscapeView, body) {

    val changeSignal = Signal<LandscapeSpineActor>()

    var zipName: String = ""
    var atlasName: String = ""
    var atlasNames: Array<String> = emptyArray()

    /** Animation name to play for hit-rect measurement. null → use setup pose. */
    var animationName: String? = null

    var skin: DisplayObject? = null

    init {
        isInteractive = true
        zOrderUpdateEnabled = true
    }

    constructor(landscapeView: LandscapeView) : this(landscapeView, SpineObject(landscapeView.renderer))

    /** The [content] as a SpineObject. */
    val spine: SpineObject
        get() = content as SpineObject

    /** Load tasks keyed by the renderer's hash code. */
    private val loadTasks: MutableMap<Int, Task> = mutableMapOf()

    // ─── Load ────────────────────────────────────────────────────────

    /**
     * Starts loading the spine body once per renderer, or reuses the task
     * already started for it, and calls [lambda] when the body is ready.
     */
    fun load(lambda: (LandscapeSpineActor) -> Unit): Task {
        // Must run on the renderer thread, because loadTasks is an unsynchronized map read and
        // written here.
        landscape.renderer.threadController.checkThread()
        val renderId = landscape.renderer.hashCode()

        // A second call for the same renderer never starts another load; it only waits for the
        // first task or reuses its result.
        val existing = loadTasks[renderId]
        if (existing != null) {
            // Until the body is copied, the ready path is posted after the copy that the first
            // call posts when its task finishes; a load that failed or was cancelled never runs it.
            val afterCopy = { landscape.threadController.post { if (spine.isLoaded) onLoadTaskReady(this, lambda) } }
            if (spine.isLoaded) {
                onLoadTaskReady(this, lambda)
            } else if (existing.isFinished) {
                afterCopy()
            } else {
                existing.onFinishSignal.add { _: TaskEvent ->
                    afterCopy()
                }
            }
            return existing
        }

        val path = landscape.dirPath + "/" + zipName + ".zip"
        val isAsset = path.startsWith("assets://")
        val task: Task = if (isAsset) {
            SpineLoadTask(landscape.renderer, path, atlasName, atlasNames)
        } else {
            SpineLoadTask(landscape.renderer, path, atlasName, atlasNames)
        }

        task.onFinishCallbackFun = { e: TaskEvent ->
            if (!task.isCancelled && task.isSuccess()) {
                val obj = (task as SpineLoadTask).obj
                if (obj != null) {
                    // Copying into the spine and measuring are posted to the landscape thread
                    // rather than run inside the finish callback.
                    landscape.threadController.post {
                        // A disposed actor's load ends without touching its spine.
                        if (isDisposed) return@post
                        val s = spine
                        s.copyFrom(obj)
                        s.scale = 1.0001f
                        s.isPlaying = true
                        zOrderUpdateEnabled = true
                        updateHitRect()
                        onLoadTaskReady(this, lambda)
                    }
                }
            }
        }
        task.start()
        // The task is stored only after start(), so the map is not checked again until this call
        // returns.
        loadTasks.put(renderId, task)
        return task
    }

    private fun onLoadTaskReady(self: LandscapeSpineActor, lambda: (LandscapeSpineActor) -> Unit) {
        // A dispose that lands before the load finishes suppresses both the change signal and the
        // callback.
        if (!self.isDisposed) {
            self.changeSignal.dispatch(self)
            lambda.invoke(self)
        }
    }

    // ─── Hit rect ────────────────────────────────────────────────────

    /**
     * Recomputes [hitRect] from the spine's bounds. Temporarily plays
     * [animationName] (or uses the setup pose if null) to measure bounds,
     * then resets state.
     */
    fun updateHitRect() {
        val rect = if (animationName != null) {
            // Plays track 0 at time zero only to measure it, then clears the track and restores
            // the setup pose so playback starts clean.
            spine.state.setAnimation(0, checkNotNull(animationName), true)
            spine.update(0f)
            val r = spine.getBounds(0)
            spine.state.clearTrack(0)
            spine.state.setEmptyAnimations(0f)
            spine.skeleton.setToSetupPose()
            r
        } else {
            spine.getBounds(1)
        }
        val s = content.scale
        // Bounds are in spine space and are scaled by content.scale; with scale 2, bounds (1, 2,
        // 10, 20) give hitRect (2, 4, 20, 40).
        hitRect = Rectangle(rect.x * s, rect.y * s, rect.width * s, rect.height * s)
    }

    // ─── Color transform ─────────────────────────────────────────────

    open fun updateColorTransform() {
        val distance = distanceMeters
        val colorTransform = content.requestColorTransform()
        landscapeView.context.computeColorTransform(colorTransform, distance)
        content.applyColorTransform()
    }

    // ─── Lifecycle ───────────────────────────────────────────────────

    override fun doPlayChange(playing: Boolean) {
        spine.isPlaying = isPlay
    }

    override fun doAdded() {
        super.doAdded()
        spine.isPlaying = isPlay

        val context = landscapeView.context
        context.onChange.add(::onLandscapeContextChange)
        updateColorTransform()
    }

    override fun doRemoved() {
        super.doRemoved()
        // Removes the same function reference that doAdded registered, which keeps add and remove
        // paired.
        landscapeView.context.onChange.remove(::onLandscapeContextChange)
    }

    override fun doDispose() {
        super.doDispose()
    }

    // ─── Context change ──────────────────────────────────────────────

    private fun onLandscapeContextChange(e: Event) {
        // The cast throws if the event is null or is not a LandscapeContextDelta.
        val delta = (e as DataEvent<*>).data as LandscapeContextDelta
        if (delta.colorChanged || delta.dayChanged) {
            updateColorTransform()
        }
    }
}
