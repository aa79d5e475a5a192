// Stand-in for the guide through the app's features, which the panel draws over the landscape: it
// keeps the requests it was started with.
package guide

class AndroidGuideController {
    val requests = ArrayList<GuideRequest>()

    fun start(request: GuideRequest) {
        requests.add(request)
    }
}

/** What the guide is asked to show. */
class GuideRequest(val controller: AndroidGuideController) {
    var isDebug = false
    var showsAll = false
        private set
    var restarts = false
        private set

    fun setShowAll(value: Boolean) {
        showsAll = value
    }

    fun setRestart(value: Boolean) {
        restarts = value
    }
}
