package yo.host.ui.landscape

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bundles.BundleConverter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import organizer.LandscapeOrganizerViewModel
import params.OrganizerParams
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import yo.app.R

/**
 * The landscape organizer: the landscapes of its view model by category, the selected one marked,
 * each category with a "more" button that opens the category's page in the frame over the list. A
 * tap on a landscape selects it.
 */
class LandscapeOrganizerFragment : Fragment() {
    val onCreated = Signal<Fragment>()
    val onAttached = Signal<Fragment>()
    /** Around an activity that the organizer opens (e.g. a photo picker). */
    val onBeforeActivityOpen = Signal<Any?>()
    val onAfterActivityClosed = Signal<Any?>()
    private lateinit var model: LandscapeOrganizerViewModel
    /**
     * Kept as one instance, so remove() finds the listener that add() added.
     */
    private val changeListener = { showItems() }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAttached.dispatch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model belongs to this fragment, so it survives re-creation of the fragment.
        model = ViewModelProvider(this, ViewModelOwners.owner).get(LandscapeOrganizerViewModel::class.java)
        // Params are set only when missing, so a re-created fragment keeps the ones it had.
        if (model.params == null) {
            // requireArguments throws when the fragment was made without arguments.
            model.setParams(LandscapeOrganizerViewModel.create(OrganizerParams(BundleConverter.toMap(requireArguments()))))
        }
        onCreated.dispatch(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.landscape_organizer_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = LandscapeListAdapter({ model.selectLandscape(it) }, { onMoreClick(it) })
        // Listens only while the view exists, since showItems needs requireView.
        model.onChange.add(changeListener)
        showItems()
    }

    override fun onDestroyView() {
        model.onChange.remove(changeListener)
        super.onDestroyView()
    }

    private fun showItems() {
        val adapter = requireView().findViewById<RecyclerView>(R.id.list).adapter as LandscapeListAdapter
        adapter.selectedId = model.landscapeId
        // groupBy keeps first-seen order: items A(my), B(orig), C(my) give rows my, A, C, orig, B.
        adapter.rows = model.items.groupBy { it.categoryId }.flatMap { (categoryId, items) -> listOf(categoryId) + items }
        // The rows are replaced whole, so every row is bound again.
        adapter.notifyDataSetChanged()
    }

    /** The category's page is asked for with the category's landscapes and the one selected. */
    private fun onMoreClick(categoryId: String) {
        // The ids go as one JSON array text, since every param is a string.
        val ids = model.items.filter { it.categoryId == categoryId }.map { JsonPrimitive(it.landscapeId) }
        val params = mapOf("categoryId" to categoryId, "categoryItem" to JsonUtil.stringify(JsonArray(ids)), "selectedLandscapeId" to model.landscapeId)
        model.moreClickSignal.dispatch(OrganizerParams(params))
    }

    /** True when the organizer handled the back press itself; it has nothing of its own to close. */
    fun handleBackPressed(): Boolean = false
}
