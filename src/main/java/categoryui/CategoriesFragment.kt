/*
 * Shows one category's landscapes as a vertical list. The fragment's arguments, read through
 * OrganizerParams, give the category id, the landscape ids as a JSON array text, and the selected
 * id. A missing "categoryItem" gives an empty list. A tap dispatches the item on this fragment's
 * own CategoriesViewModel.
 */
package categoryui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bundles.BundleConverter
import categorymodel.CategoriesViewModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import organizer.LandscapeItem
import params.OrganizerParams
import rs.lib.mp.json.JsonUtil
import yo.host.ui.landscape.LandscapeListAdapter
import yo.app.R

/**
 * The landscape organizer's page of a category: the landscapes that it is opened with, the
 * selected one marked. A tap on a landscape is told through the page's view model.
 */
class CategoriesFragment : Fragment() {
    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.landscape_category_page, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireArguments throws when the fragment has no arguments. The bundle is flattened to a
        // map for OrganizerParams.
        val params = OrganizerParams(BundleConverter.toMap(requireArguments()))
        val model = ViewModelProvider(this).get(CategoriesViewModel::class.java)
        // Without a categoryId, each item gets an empty category id.
        val categoryId = params.getString("categoryId", "")
        val adapter = LandscapeListAdapter({ model.onItemSelected.dispatch(it) })
        // Read from the raw map rather than getString, so a missing key leaves nothing selected. A
        // stored value that is not a String makes the cast throw.
        adapter.selectedId = params.toMap()["selectedLandscapeId"] as String?
        adapter.rows = (JsonUtil.parse(params.getString("categoryItem", "[]")) as JsonArray).map { LandscapeItem(it.jsonPrimitive.content, categoryId) }
        // The adapter gets its selection and rows before it is attached to the list.
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
    }
}
