// Stand-in for the landscape organizer's view model, which belongs to the organizer's module: it
// keeps the parameters and the landscape chosen, and closes with that landscape as its result.
package organizer

import androidx.lifecycle.ViewModel
import params.OrganizerParams
import rs.lib.mp.event.Signal
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class LandscapeOrganizerViewModel : ViewModel() {
    class Params(val organizerParams: OrganizerParams)

    var params: Params? = null
        private set
    var landscapeId: String? = null
        private set
    /** A category's "more" button, with the parameters of its page. */
    val moreClickSignal = Signal<OrganizerParams?>()
    private var resultCallback: ((LandscapeOrganizerResult) -> Unit)? = null
    private var closeCallback: (() -> Unit)? = null

    fun onResult(callback: (LandscapeOrganizerResult) -> Unit) {
        resultCallback = callback
    }

    fun onClose(callback: () -> Unit) {
        closeCallback = callback
    }

    fun setParams(p: Params) {
        params = p
        p.organizerParams.toMap()["selectedLandscapeId"]?.let { landscapeId = it as String }
    }

    fun onReopen(p: Params) = setParams(p)

    fun isRecreateRequired(p: Params): Boolean = false

    fun setLandscapeId(id: String) {
        landscapeId = id
    }

    fun updateItems(items: List<LandscapeItem>) {
    }

    fun updateItem(item: LandscapeItem) {
    }

    fun removeItem(item: LandscapeItem) {
    }

    fun selectLandscape(item: LandscapeItem) {
        landscapeId = item.landscapeId
        resultCallback?.invoke(LandscapeOrganizerResult(item.landscapeId))
    }

    fun close() {
        closeCallback?.invoke()
    }

    companion object {
        fun create(organizerParams: OrganizerParams) = Params(organizerParams)
    }
}
