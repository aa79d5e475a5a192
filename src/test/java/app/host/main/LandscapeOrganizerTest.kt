/*
 * Checks the landscape organizer hosted in HostActivity's main fragment. The tests cover opening
 * it, the rows of its list, choosing a landscape, the categories page, back handling and
 * recreation. The helpers find the organizer in the fragment's child container and get its view
 * model through ViewModelOwners.owner. rows turns list rows into text with checked items marked.
 * The controller is kept as a field so a test can recreate the activity and then look up the
 * fragments and model again.
 */
package app.host.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.App
import androidx.lifecycle.ViewModelProvider
import categorymodel.CategoriesViewModel
import categoryui.CategoriesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import organizer.LandscapeItem
import organizer.LandscapeOrganizerViewModel
import params.OrganizerParams
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelOwners
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.idleUntil
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.location.LocationInfoCache

@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerTest {
    private val controller = Robolectric.buildActivity(HostActivity::class.java).setup()

    private fun fragment() = controller.get().getFragment()

    /**
     * The cast is nullable, so this gives null while no organizer is attached to the container.
     */
    private fun organizer() = fragment().childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?

    private fun model() = ViewModelProvider(organizer()!!, ViewModelOwners.owner).get(LandscapeOrganizerViewModel::class.java)

    /**
     * The native window counts as shown only when the container view is VISIBLE.
     */
    private fun nativeWindowShown() = fragment().requireView().findViewById<View>(R.id.landscape_organizer_container)!!.visibility == View.VISIBLE

    private fun open() {
        fragment().openLandscapeOrganizer()
        // Advances the main looper by 16 ms so the work posted by opening runs before the views
        // are read.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }

    /** The texts of the list's rows, a selected landscape marked. */
    private fun rows(list: RecyclerView): List<String> = (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
        (if (row is ViewGroup) (0 until row.childCount).map { row.getChildAt(it) } else listOf(row))
            .joinToString(" ") { (it as TextView).text.toString() + if ((it as? CheckedTextView)?.isChecked == true) " ✓" else "" }
    }

    @Test
    fun landscapeTappedInTheOrganizerIsKeptForTheLocationAndShown() {
        idleUntil { App.isModelReady }
        val locations = YoModel.locationManager
        // Fixes home to the first recent location and applies it, so the chosen landscape is
        // stored for that location.
        locations.fixedHomeId = locations.recentLocations.first()
        locations.apply()
        val screen = fragment().mainScreenController
        idleUntil { screen.landscapeLoadTask?.isFinished == true }
        // The finished load task is kept so that a new one can be detected by identity after the
        // tap.
        val shown = screen.landscapeLoadTask
        open()
        fun list() = organizer()!!.requireView().findViewById<RecyclerView>(R.id.list)
        // Row 0 joins the texts of its child views, "Original landscapes" and "More"; row 1 is the
        // single Village row.
        assertEquals(listOf("Original landscapes More", "Village"), rows(list()))
        list().getChildAt(1).performClick()
        idleUntil { screen.landscapeLoadTask !== shown }
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE, screen.landscapeLoadTask!!.landscapeId)
        // Besides being loaded, the landscape is stored in LocationInfoCache for the fixed home
        // location.
        assertEquals(NativeLandscapeIds.ID_LANDSCAPE_VILLAGE, LocationInfoCache.get(locations.fixedHomeId!!).landscapeId)
        // A category's page lists its landscapes; one tapped there is chosen too.
        open()
        // The button inside row 0 opens the categories page.
        list().getChildAt(0).findViewById<View>(R.id.button).performClick()
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        val page = organizer()!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment)!!.requireView() as RecyclerView
        // The page's only row is Village, checked because it is now the selected landscape.
        assertEquals(listOf("Village ✓"), rows(page))
        page.getChildAt(0).performClick()
        // Tapping a landscape on the page closes the organizer.
        assertFalse(organizer()!!.isVisible)
    }

    @Test
    fun opensOnSelectedLandscapeAndItsChoiceIsShown() {
        open()
        assertEquals(YoModel.landscapeManager.getSelectedLandscapeId(), model().landscapeId)
        assertTrue(nativeWindowShown())
        // Choosing a landscape through the model sets the window state and hides both the
        // organizer and its container.
        model().selectLandscape(LandscapeItem("com.yowindow.oriental"))
        val screen = fragment().mainScreenController
        assertEquals("com.yowindow.oriental", screen.getWindowModel().getState().getLandscapeState().selectedLandscapeId)
        assertFalse(nativeWindowShown() || organizer()!!.isVisible)
    }

    @Test
    fun backClosesCategoriesThenOrganizer() {
        open()
        var passedOn = 0
        // Counts back presses passed on to the fragment; both presses below must be used up before
        // that, so the count stays 0.
        fragment().getBackSignal().add { passedOn++ }
        // A categoryItem of "[]" is enough to open the categories page.
        model().moreClickSignal.dispatch(OrganizerParams(mapOf("categoryItem" to "[]")))
        assertTrue(organizer()!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) is CategoriesFragment)
        controller.get().onBackPressedDispatcher.onBackPressed()
        // The first back press removes only the categories page; the organizer stays visible.
        assertNull(organizer()!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment))
        assertTrue(organizer()!!.isVisible)
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertFalse(organizer()!!.isVisible || nativeWindowShown())
        assertEquals(0, passedOn)
    }

    @Test
    fun categoriesPageRestoredAfterRecreationTellsTheOrganizerOnce() {
        open()
        model().moreClickSignal.dispatch(OrganizerParams(mapOf("categoryItem" to "[]")))
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val page = organizer()!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment)!!
        var changes = 0
        model().onChange.add { changes++ }
        // A single update sent from the restored page must reach the organizer's model exactly
        // once.
        ViewModelProvider(page).get(CategoriesViewModel::class.java).onItemUpdated.dispatch(LandscapeItem("n3"))
        assertEquals(1, changes)
    }

    @Test
    fun openOrganizerIsRestoredAfterRecreation() {
        open()
        // The landscape id set before recreation must be the one the restored model holds.
        model().setLandscapeId("n2")
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(organizer()!!.isVisible && nativeWindowShown())
        assertEquals("n2", model().landscapeId)
        model().selectLandscape(LandscapeItem("n3"))
        assertFalse(organizer()!!.isVisible || nativeWindowShown())
        assertEquals("n3", fragment().mainScreenController.getWindowModel().getState().getLandscapeState().selectedLandscapeId)
    }
}
