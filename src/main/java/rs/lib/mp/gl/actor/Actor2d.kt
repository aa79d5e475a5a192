package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container

/**
 * An object that lives in the world: it has a world position ([worldY] up), moves with velocity
 * [vx] (units per second), and appears on the screen where its [projector] puts it.
 */
open class Actor2d : Container() {
    /**
     * Setting the field first matters: screenX reads worldX, so the screen x follows the new
     * value.
     */
    var worldX = 0f
        set(value) {
            field = value
            x = screenX
            onWorldChange()
        }
    var worldY = 0f
        set(value) {
            field = value
            // World y points up and screen y points down, so the screen y is the negated world y.
            y = -value
            onWorldChange()
        }
    var worldZ = 0f
        set(value) {
            field = value
            // The projection takes depth into account, so a change of depth can move the actor
            // across the screen.
            x = screenX
            onWorldChange()
        }
    var vx = 0f
    var projector: Projector? = null

    /**
     * The x where the actor appears; the world x when there is no projector. Setting it moves the
     * actor across at its depth.
     */
    var screenX: Float
        get() = projector?.projectX(worldX, worldZ) ?: worldX
        set(value) {
            // The projection is monotonous in x, so a few corrections settle the world x.
            repeat(if (projector == null) 1 else 4) { worldX += value - screenX }
        }

    /**
     * JvmName keeps these functions from clashing with the property's own JVM accessor names.
     */
    @JvmName("worldXOf") fun getWorldX(): Float = worldX
    @JvmName("worldYOf") fun getWorldY(): Float = worldY
    @JvmName("worldZOf") fun getWorldZ(): Float = worldZ
    @JvmName("setWorldXOf") fun setWorldX(value: Float) { worldX = value }
    @JvmName("setWorldYOf") fun setWorldY(value: Float) { worldY = value }
    @JvmName("setWorldZOf") fun setWorldZ(value: Float) { worldZ = value }

    /** Called after the world position changed. */
    protected open fun onWorldChange() {
    }
}

/** Maps world coordinates to the screen. */
fun interface Projector {
    fun projectX(x: Float, z: Float): Float
}
