package landscape2

import landscape.Landscape
import render.LandscapeContext
import rs.lib.mp.task.CompositeTask

/**
 * A task that ends with a [landscape] for the landscape [landscapeId], in a context.
 */
abstract class LandscapeTask(val context: LandscapeContext, var landscapeId: String) : CompositeTask() {
    private var loaded: Landscape? = null

    /**
     * Throws until setLandscape has been called.
     */
    val landscape: Landscape
        get() = checkNotNull(loaded) { "No landscape yet, landscapeId=$landscapeId" }

    fun setLandscape(value: Landscape) {
        loaded = value
    }
}
