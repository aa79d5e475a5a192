package landscape

import render.SpineRenderHelpers
import rs.lib.mp.pixi.PixiRenderer

/**
 * A landscape drawn by a renderer. Its files are served at [dirUrl] and kept on disk at [dirPath].
 */
abstract class Landscape {
    private var context: SpineRenderHelpers? = null
    var dirUrl = ""
    var dirPath = ""
    private var disposed = false

    val renderer: PixiRenderer
        get() = checkNotNull(context) { "Landscape is not set up" }.getRenderer()

    /** Puts the landscape in the context it is shown in. */
    open fun setup(context: SpineRenderHelpers) {
        this.context = context
    }

    fun isDisposed(): Boolean = disposed

    fun dispose() {
        if (disposed) return
        disposed = true
        doDispose()
    }

    protected open fun doDispose() {
    }
}
