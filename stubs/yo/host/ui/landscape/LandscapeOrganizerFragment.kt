// Stand-in for the landscape organizer screen, which belongs to the organizer's module: it hands its
// view model the arguments it is opened with, signals its life cycle and holds the frame of the
// categories page; it shows no lists.
package yo.host.ui.landscape

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import bundles.BundleConverter
import organizer.LandscapeOrganizerViewModel
import params.OrganizerParams
import rs.lib.mp.event.Signal
import yo.app.R

class LandscapeOrganizerFragment : Fragment() {
    val onCreated = Signal<Fragment>()
    val onAttached = Signal<Fragment>()
    /** Around an activity that the organizer opens (e.g. a photo picker). */
    val onBeforeActivityOpen = Signal<Any?>()
    val onAfterActivityClosed = Signal<Any?>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onAttached.dispatch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = ViewModelProvider(this, ViewModelOwners.owner).get(LandscapeOrganizerViewModel::class.java)
        if (model.params == null) {
            model.setParams(LandscapeOrganizerViewModel.create(OrganizerParams(BundleConverter.toMap(requireArguments()))))
        }
        onCreated.dispatch(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = R.id.landscape_categories_fragment }

    /** True when the organizer handled the back press itself; it has nothing of its own to close. */
    fun handleBackPressed(): Boolean = false
}
