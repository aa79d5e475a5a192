package landscape

import b6.NativeBridgeAccess
import render.LandscapeContext
import rs.lib.mp.pixi.PixiRenderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A landscape drawn by a renderer. Its files are served at [dirUrl] and kept on disk at [dirPath].
 * Once set up in a context it is built ([init]), given its size ([layout]), preloaded, started and
 * played; it builds a [LandscapeView] of parts in [doInit].
 */
abstract class Landscape {
    private var context: LandscapeContext? = null
    var dirUrl = ""
    var dirPath = ""
    private var disposed = false
    private var view: LandscapeView? = null
    private var play = false
    private var hud: LandscapeHud? = null
    private var uiAtlasLoadTask: Task? = null
    private var info: LandscapeInfo? = null
    /**
     * The lambda is kept in one field, so onChange.remove gets the same instance that was added.
     */
    private val onInfoChange: () -> Unit = { doInfoChange() }

    /**
     * Throws while the landscape is not set up, through getContext.
     */
    val renderer: PixiRenderer
        get() = getContext().getRenderer()

    val threadController: ThreadController
        get() = renderer.threadController

    /** Puts the landscape in the context it is shown in. */
    open fun setup(context: LandscapeContext) {
        this.context = context
    }

    /**
     * Puts the landscape in its context, described by [info], whose changes it follows. A landscape
     * kept in the assets (its info has a local path) has its files there.
     */
    fun setup(context: LandscapeContext, info: LandscapeInfo) {
        setup(context)
        // A dirPath set before setup wins over the assets path.
        info.localPath?.let { if (dirPath.isEmpty()) dirPath = "assets://$it" }
        // Stops following the previous info, so a second setup leaves one subscription, not two.
        this.info?.onChange?.remove(onInfoChange)
        this.info = info
        info.onChange.add(onInfoChange)
    }

    fun getInfo(): LandscapeInfo? = info

    fun getContext(): LandscapeContext = checkNotNull(context) { "Landscape is not set up" }

    /** The directory of the landscape's files. */
    fun getResourcePath(): String = dirPath

    /** Takes the shapes of the disposed actors out of the physics world. */
    fun cleanUp() {
        NativeBridgeAccess.getInstance().getPhysicsWorld().removeDisposed()
    }

    fun getView(): LandscapeView = checkNotNull(view) { "Landscape has no view" }

    protected fun setView(value: LandscapeView) {
        view = value
    }

    fun getHud(): LandscapeHud? = hud

    fun setHud(value: LandscapeHud?) {
        hud = value
    }

    fun getUiAtlasLoadTask(): Task? = uiAtlasLoadTask

    fun setUiAtlasLoadTask(task: Task?) {
        uiAtlasLoadTask = task
    }

    fun isPlay(): Boolean = play

    fun setPlay(value: Boolean) {
        // The same value is ignored, so the view and doPlayChange see only real changes.
        if (play == value) return
        play = value
        // Before init builds the view, only the flag and doPlayChange change.
        view?.setPlay(value)
        doPlayChange(value)
    }

    /** Builds the landscape's view and parts. */
    fun init() {
        doInit()
    }

    /** Lays the view out for [width] by [height] pixels at [scale]. */
    fun layout(width: Float, height: Float, scale: Float = 1f) {
        // Throws before a view is set. The size is given first, so doLayout sees it.
        getView().setSize(width, height, scale)
        doLayout()
    }

    /** Adds to [parent] what has to load before the landscape is shown. */
    fun preload(parent: CompositeTask) {
        doPreload(parent)
    }

    /** The task that builds the landscape ([init]) and preloads it, on the renderer's thread. */
    fun createLoadTask(): Task = object : CompositeTask() {
        // doInit runs before preloading, so doPreload can rely on the view and the parts it made.
        override fun doInit() {
            init()
            preload(this)
        }

        override fun toString() = "LandscapeLoad, dirPath=$dirPath"
    }

    fun start() {
        doStart()
    }

    /** The clouds of the landscape's sky. */
    open fun getClouds(): List<String> = emptyList()

    /** Makes the landscape ready for the shot [shotId]; [callback] runs once it is. */
    open fun prepareShot(shotId: String, callback: Runnable) {
        // The default needs nothing, so it calls back at once on the caller's thread.
        callback.run()
    }

    fun isDisposed(): Boolean = disposed

    fun dispose() {
        // A second call does nothing.
        if (disposed) return
        disposed = true
        // Unsubscribes before doDispose, so no info change reaches a landscape being torn down.
        info?.onChange?.remove(onInfoChange)
        doDispose()
        // The view is disposed after doDispose, so subclasses can still use it there.
        view?.dispose()
    }

    protected open fun doInit() {
    }

    protected open fun doLayout() {
    }

    protected open fun doPreload(parent: CompositeTask) {
    }

    protected open fun doStart() {
    }

    protected open fun doPlayChange(isPlay: Boolean) {
    }

    /** The landscape's description changed. */
    protected open fun doInfoChange() {
    }

    protected open fun doDispose() {
    }
}
