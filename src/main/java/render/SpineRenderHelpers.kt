package render

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiRenderer
import scene.Camera

/**
 * The context the landscapes of a renderer live in: the renderer, the registry of landscapes, the
 * camera, and the signal that tells of changes to the context.
 */
class SpineRenderHelpers(
    private val renderer: PixiRenderer,
    private val registry: LandscapeRegistry = LandscapeRegistry(),
) {
    val camera = Camera()
    val onChange = Signal<Event>()

    fun getRenderer(): PixiRenderer = renderer

    fun getLandscapeRegistry(): LandscapeRegistry = registry
}
