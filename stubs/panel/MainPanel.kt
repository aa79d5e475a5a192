// Stand-in for the main screen's panel, which the renderer draws over the landscape: it keeps the
// pages asked of it and the tasks added to it; it shows nothing.
package panel

import guide.AndroidGuideController

class MainPanel {
    /** Work queued for the panel's next frame. */
    val tasks = ArrayList<() -> Unit>()
    /** The pages opened, by id, with their options. */
    val pages = ArrayList<Pair<String, Map<String, Any?>>>()
    private val guideController = AndroidGuideController()

    fun getGuideController(): Any = guideController

    fun openPage(id: String, options: HashMap<String, Any?>) {
        pages.add(id to options)
    }
}
