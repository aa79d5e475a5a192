package rs.lib.mp.gl.actor

import sound.LoopSound

/**
 * An actor scroll script between ranges along "x".
 */
open class BoundedScrollScript(actor: Actor2d) : Actor2dScript(actor) {
    /**
     * An optional length at the beginning and the end where the sound fades in and out.
     */
    @JvmField
    var fadeDistance: kotlin.Float = 0.toFloat()

    /**
     * The sound loop
     */
    @JvmField
    var view: LoopSound? = null

    /**
     * Origin, default is 0.
     */
    @JvmField
    var originX: kotlin.Float = 0f
    protected var minX: kotlin.Float = 0f
        private set
    protected var maxX: kotlin.Float = 0f
        private set
    @JvmField
    var width = 100f
    @JvmField
    var screenWidth = Float.NaN
    @JvmField
    var intensity = 1f

    /**
     * Calculate view parameters (pan and volume), play if needed.
     */
    private fun updateView() {
        // Distance to the left edge; when it is past the fade zone, the right edge is measured
        // instead.
        var distToEdge = actor.screenX - originX
        if (distToEdge > fadeDistance) {
            // far from the left edge, measure the distance to the right one
            distToEdge = width - actor.screenX
        }
        var volume = 1f
        // Linear fade, for example fadeDistance 50 and distance 20 gives volume 0.4. With
        // fadeDistance 0 this branch only runs for negative distances.
        if (distToEdge < fadeDistance) {
            volume = Math.max(0f, distToEdge / fadeDistance)
        }
        var pan = 0f
        if (!screenWidth.isNaN()) {
            // Maps screen x to pan: 0 gives -1, screenWidth/2 gives 0, and screenWidth gives 1.
            pan = actor.screenX / screenWidth * 2 - 1f
        }
        volume *= intensity

        view?.setPan(pan)
        view?.setVolume(volume)
    }

    override fun doDispose() {
        if (view != null) {
            view!!.dispose()
            // Pause is called on the view after dispose, before the reference is cleared.
            view!!.setPaused(true)
            view = null
        }
    }

    override fun doPlay(dispatch: kotlin.Boolean) {
        super.doPlay(dispatch)
        view?.setPaused(!dispatch)
    }

    override fun doStart() {
        val projector = actor.projector
        // Bounds are set in world units and projected only when a projector exists. They are then
        // widened by half the actor width so the actor can fully leave the range.
        minX = originX
        maxX = width
        if (projector != null) {
            minX = projector.projectX(originX, actor.worldZ)
            maxX = projector.projectX(width, actor.worldZ)
        }
        minX -= actor.width / 2
        maxX += actor.width / 2

        view?.setPaused(!isPlay())
        view?.start()
    }

    override fun doTick(deltaMs: Long) {
        // vx is in units per second, so 16 ms at vx 100 moves 1.6 units.
        val deltaX = deltaMs * actor.vx / 1000
        val prevX = actor.worldX
        val x = prevX + deltaX
        // Zero movement falls into the left-bound check.
        if (deltaX > 0) {
            if (x > maxX) {
                actor.worldX = maxX
                finish()
                return
            }
        } else {
            if (x < minX) {
                actor.worldX = minX
                finish()
                return
            }
        }
        actor.worldX = x
        if (view != null) updateView()
    }

}
