/*
 * Checks the surprise menu dialog of the host activity. Its list holds four surprises in a set
 * order, and a click closes it. The chosen surprise then either lands in the main screen
 * controller's surprises list or, for the snow globe, starts a store page. The local choose helper
 * reopens the menu for each pick and returns the dialog, so instances can be compared.
 */
package app.host.main

import android.app.AlertDialog
import android.content.Intent
import android.widget.ListView
import analytics.Analytics
import appui.SurpriseItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class SurpriseMenuTest {

    @Test
    fun dialogListsSurprisesAndTheChosenOneStartsOnce() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val screen = activity.getFragment().mainScreenController
        // Each call shows the menu again, checks the row ids, clicks the row at the position of id
        // and asserts that the dialog has closed.
        fun choose(id: String): AlertDialog {
            activity.surpriseMenuController.showSurpriseMenu()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            val list = dialog.findViewById<ListView>(R.id.list)!!
            val ids = (0 until list.adapter.count).map { (list.adapter.getItem(it) as SurpriseItem).id }
            assertEquals(listOf("football", "fiesta", "amelie", "snow_globus"), ids)
            // performItemClick needs the row view, so the adapter builds one for that position.
            // The row id passed is 0.
            list.performItemClick(list.adapter.getView(ids.indexOf(id), null, list), ids.indexOf(id), 0)
            assertFalse(dialog.isShowing)
            return dialog
        }
        val dialog = choose("fiesta")
        assertEquals(listOf("fiesta"), screen.surprises)
        // Choosing a surprise records "action" as the latest analytics event.
        assertEquals("action", Analytics.events.last())
        // The menu is made once; the snow globe is a store page, no surprise on the screen.
        assertSame(dialog, choose("snow_globus"))
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("play.google.com", page.data!!.host)
        choose("football")
        // surprises grows in choice order. The snow globe pick adds nothing, so after fiesta and
        // football the list holds two entries.
        assertEquals(listOf("fiesta", "football"), screen.surprises)
    }
}
