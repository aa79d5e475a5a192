package behavior

import app.actor.LandscapeSpineActor
import rs.lib.mp.gl.actor.Actor2dScript
import rs.lib.mp.pixi.DisplayObjectEvent
import scene.landscape.VillageLifePart

/**
 * What an actor of the village does for a while, run by its [Manager]: it is activated, updated on
 * each tick, told of the actor's events, and deactivated.
 */
abstract class Behavior(val man: Manager) {
    val actor: LandscapeSpineActor
        get() = man.actor

    val life: VillageLifePart
        get() = man.life

    open fun onActivate() {
    }

    open fun onDeactivate() {
    }

    open fun onUpdate(delta: Long) {
    }

    open fun onEventReceived(e: DisplayObjectEvent) {
    }
}

/** Runs one behaviour of its actor at a time. */
class Manager(override val actor: LandscapeSpineActor) : Actor2dScript(actor) {
    var behavior: Behavior? = null
        private set

    val life: VillageLifePart
        get() = checkNotNull(VillageLifePart.find(actor.landscapeView)) { "No village life in the view" }

    /** Deactivates the behaviour running and activates [value]. */
    fun setBehavior(value: Behavior?) {
        // Runs on every set, even for the same behaviour, which is then deactivated and activated
        // again.
        behavior?.onDeactivate()
        behavior = value
        // Before the manager runs, activation waits for doStart.
        if (isRunning) value?.onActivate()
    }

    override fun doStart() {
        behavior?.onActivate()
    }

    override fun doTick(deltaMs: Long) {
        behavior?.onUpdate(deltaMs)
    }

    override fun onEvent2(e: DisplayObjectEvent) {
        behavior?.onEventReceived(e)
    }

    override fun doFinish() {
        // The behaviour stays set after finish, so a later start activates it again.
        behavior?.onDeactivate()
    }
}
