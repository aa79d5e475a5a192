package categorymodel

import androidx.lifecycle.ViewModel
import organizer.LandscapeItem
import rs.lib.mp.event.Signal

/** What the landscape organizer's categories page tells of its landscapes. */
class CategoriesViewModel : ViewModel() {
    val onItemsChanged = Signal<List<LandscapeItem>>()
    val onItemUpdated = Signal<LandscapeItem>()
    val onItemSelected = Signal<LandscapeItem>()
    val onLandscapeIdChange = LandscapeIdValue()
    val onItemRemoved = Signal<LandscapeItem>()

    /** Drops the listeners of every signal here. */
    fun removeListeners() {
        // The listeners of onLandscapeIdChange are dropped through its inner signal.
        listOf(onItemsChanged, onItemUpdated, onItemSelected, onLandscapeIdChange.signal, onItemRemoved).forEach { it.removeAll() }
    }

    /** The landscape chosen on the page; observers get each change. */
    class LandscapeIdValue {
        internal val signal = Signal<String>()

        fun observe(callback: (String) -> Unit) = signal.add(callback)

        /**
         * The id is only dispatched, never kept, so an observer added later hears nothing until
         * the next set.
         */
        fun set(landscapeId: String) = signal.dispatch(landscapeId)
    }
}
