package behavior

import app.actor.LandscapeSpineActor
import cat.actor.CatActor

/** The cat gets up from where it sat and walks off along [path], and away from the yard. */
class LeaveSpotScript(actor: LandscapeSpineActor, private val path: List<Int>) : CatActor(actor) {
    init {
        setSettingFlag(true)
    }

    override fun doStart() {
        // Commands are queued in path order before super.doStart runs.
        path.forEach { addCommand(1, it) }
        tryAddAction(5)
        super.doStart()
        // Set after the start so that the cat shows fully opaque.
        spine.alpha = 1f
    }
}
