package app.host.main

import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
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
import organizer.LandscapeItem
import organizer.LandscapeOrganizerViewModel
import params.OrganizerParams
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.ViewModelOwners
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerTest {
    private val controller = Robolectric.buildActivity(HostActivity::class.java).setup()

    private fun fragment() = controller.get().getFragment()

    private fun organizer() = fragment().childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?

    private fun model() = ViewModelProvider(organizer()!!, ViewModelOwners.owner).get(LandscapeOrganizerViewModel::class.java)

    private fun nativeWindowShown() = fragment().requireView().findViewById<View>(R.id.landscape_organizer_container)!!.visibility == View.VISIBLE

    private fun open() {
        fragment().openLandscapeOrganizer()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensOnSelectedLandscapeAndItsChoiceIsShown() {
        open()
        assertEquals(YoModel.landscapeManager.getSelectedLandscapeId(), model().landscapeId)
        assertTrue(nativeWindowShown())
        model().selectLandscape(LandscapeItem("com.yowindow.oriental"))
        val screen = fragment().mainScreenController
        assertEquals("com.yowindow.oriental", screen.getWindowModel().getState().getLandscapeState().selectedLandscapeId)
        assertFalse(nativeWindowShown() || organizer()!!.isVisible)
    }

    @Test
    fun backClosesCategoriesThenOrganizer() {
        open()
        model().moreClickSignal.dispatch(OrganizerParams(mapOf("categoryItem" to "[]")))
        assertTrue(organizer()!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment) is CategoriesFragment)
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertNull(organizer()!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment))
        assertTrue(organizer()!!.isVisible)
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertFalse(organizer()!!.isVisible || nativeWindowShown())
    }

    @Test
    fun openOrganizerIsRestoredAfterRecreation() {
        open()
        model().setLandscapeId("n2")
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(organizer()!!.isVisible && nativeWindowShown())
        assertEquals("n2", model().landscapeId)
        model().selectLandscape(LandscapeItem("n3"))
        assertFalse(organizer()!!.isVisible || nativeWindowShown())
    }
}
