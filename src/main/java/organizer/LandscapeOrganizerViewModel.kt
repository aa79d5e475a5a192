package organizer

import androidx.lifecycle.ViewModel
import params.OrganizerParams
import rs.lib.mp.event.Signal
import rs.lib.mp.event.SimpleSignal
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The landscape organizer's state: the parameters it is opened with, the landscape selected and the
 * landscapes that the app knows, the native ones and those on the device, by category. A landscape
 * chosen closes the organizer with that landscape as its result.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    class Params(val organizerParams: OrganizerParams)

    /**
     * Null until setParams.
     */
    var params: Params? = null
        private set
    var landscapeId: String? = null
        private set
    /** The landscapes listed, each with its category. */
    val items = ArrayList<LandscapeItem>()
    /** The landscapes listed or the landscape selected changed. */
    val onChange = SimpleSignal()
    /** A category's "more" button, with the parameters of its page. */
    val moreClickSignal = Signal<OrganizerParams?>()
    private var resultCallback: ((LandscapeOrganizerResult) -> Unit)? = null
    private var closeCallback: (() -> Unit)? = null

    /**
     * Only one callback is kept; a later call replaces it.
     */
    fun onResult(callback: (LandscapeOrganizerResult) -> Unit) {
        resultCallback = callback
    }

    fun onClose(callback: () -> Unit) {
        closeCallback = callback
    }

    /** Takes the parameters, the landscape selected among them, and lists the landscapes anew. */
    fun setParams(p: Params) {
        params = p
        // The selection is kept when the parameters name none. The value must be a String, or the
        // cast throws.
        p.organizerParams.toMap()["selectedLandscapeId"]?.let { landscapeId = it as String }
        val infos = LandscapeInfoCollection.infos
        // The list is rebuilt from scratch, native landscapes first, then local ones. The two
        // filters are independent, so a landscape that passes both is listed twice.
        items.clear()
        infos.filter { NativeLandscapeIds.isNative(it.id) }.mapTo(items) { LandscapeItem(it.id, CATEGORY_NATIVE) }
        infos.filter { LandscapeInfo.isLocal(it.id) }.mapTo(items) { LandscapeItem(it.id, CATEGORY_MY) }
        onChange.dispatch()
    }

    fun onReopen(p: Params) = setParams(p)

    /** A new organizer is made for parameters that ask for anything other than this one has. */
    fun isRecreateRequired(p: Params): Boolean {
        // Only keys of the new parameters are compared, so a key that was dropped does not count.
        // Example: current {a=1, b=2}, new {a=1} gives false.
        val current = params?.organizerParams?.toMap().orEmpty()
        return p.organizerParams.toMap().any { (key, value) -> current[key] != value }
    }

    fun setLandscapeId(id: String) {
        landscapeId = id
        onChange.dispatch()
    }

    fun updateItems(items: List<LandscapeItem>) {
        // Each item sends its own onChange, so n items give n signals.
        items.forEach { updateItem(it) }
    }

    /** The item takes the place of the one of its landscape, or is added. */
    fun updateItem(item: LandscapeItem) {
        val index = items.indexOfFirst { it.landscapeId == item.landscapeId }
        // The first item with the same landscape is replaced; a new one is added at the end.
        if (index == -1) items.add(item) else items[index] = item
        onChange.dispatch()
    }

    fun removeItem(item: LandscapeItem) {
        // Removes every item of that landscape, whatever its category.
        items.removeAll { it.landscapeId == item.landscapeId }
        onChange.dispatch()
    }

    /**
     * Selecting sends no onChange; only the result callback, when set, is told.
     */
    fun selectLandscape(item: LandscapeItem) {
        landscapeId = item.landscapeId
        resultCallback?.invoke(LandscapeOrganizerResult(item.landscapeId))
    }

    companion object {
        const val CATEGORY_NATIVE = "native"
        const val CATEGORY_MY = "my"

        fun create(organizerParams: OrganizerParams) = Params(organizerParams)
    }
}
