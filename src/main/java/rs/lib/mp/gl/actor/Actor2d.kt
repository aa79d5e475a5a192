package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container

/**
 * An object that lives in the world: it has a world position, moves with velocity [vx] (units per
 * second), and appears on the screen where its [projector] puts it.
 */
open class Actor2d : Container() {
    var worldX = 0f
        set(value) {
            field = value
            x = screenX
        }
    var worldZ = 0f
    var vx = 0f
    var projector: Projector? = null

    /** The x where the actor appears; the world x when there is no projector. */
    val screenX: Float
        get() = projector?.projectX(worldX, worldZ) ?: worldX
}

/** Maps world coordinates to the screen. */
fun interface Projector {
    fun projectX(x: Float, z: Float): Float
}
