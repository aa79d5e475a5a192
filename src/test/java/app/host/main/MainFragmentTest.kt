/*
 * Checks three paths in HostActivity's main fragment. A landscape file opened with an ACTION_VIEW
 * intent is copied into the app's import folder, run as a single LandscapeImport command and
 * becomes the selected landscape. The location search callbacks start activities for result and
 * select the location they return. The location permission answers are relayed to the search's
 * callback. The tests work on the global YoModel, so the search test sets the selected location
 * back to HOME at its end.
 */
package app.host.main

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.App
import appui.LocationPermissionCallback
import java.io.File
import landscape.LandscapeImport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import search.LocationSearchResult
import ui.PermissionDialogState
import ui.WindowTransitionState
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.idleUntil
import yo.lib.mp.model.location.LocationManager

@RunWith(RobolectricTestRunner::class)
class MainFragmentTest {

    @Test
    fun landscapeFileOpenedWithTheAppIsImportedAndShown() {
        idleUntil { App.isModelReady }
        YoModel.locationManager.fixedHomeId = YoModel.locationManager.recentLocations.first()
        // A one-byte file, so the copy can be checked by its single byte 7.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "mine.zip").apply { writeBytes(byteArrayOf(7)) }
        val activity = Robolectric.buildActivity(HostActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val imported = File(activity.filesDir, "landscape/import/mine.zip")
        // The import copies the file under filesDir at landscape/import with the same name and
        // content.
        assertEquals(7, imported.readBytes()[0].toInt())
        val screen = activity.getFragment().mainScreenController
        // single() fails unless exactly one command was executed, and the cast fails unless it is
        // a LandscapeImport.
        val command = screen.getWindowModel().getCommands().executed.single() as LandscapeImport
        // The imported file's path serves as the landscape id, and the import is not animated.
        assertEquals(imported.path to false, command.landscapeId to command.animated)
        assertEquals(imported.path, screen.getWindowModel().getState().getLandscapeState().selectedLandscapeId)
        assertEquals(imported.path, YoModel.landscapeManager.getSelectedLandscapeId())
        // A file that can't be read is not shown.
        activity.getFragment().importLandscape(Uri.fromFile(File(file.parent, "none.zip")))
        shadowOf(Looper.getMainLooper()).idle()
        // Importing a file that does not exist adds no command.
        assertEquals(1, screen.getWindowModel().getCommands().executed.size)
    }

    @Test
    fun locationSearchOpensActivitiesAndSelectsItsResult() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val screen = activity.getFragment().mainScreenController
        val search = screen.getHost().locationSearch
        // The transition state's intent must be started for result with the same action.
        search.onOpenActivity!!(WindowTransitionState(Intent("search.MAP"), 7))
        assertEquals("search.MAP", shadowOf(activity).nextStartedActivityForResult.intent.action)
        // A result with no id leaves HOME selected.
        search.onFinish!!(LocationSearchResult(null))
        assertEquals(LocationManager.HOME, YoModel.locationManager.selectedId)
        val changes = ArrayList<LocationManager.Delta>()
        // The listener is added only after the empty result, so changes counts only the selection
        // that follows.
        YoModel.locationManager.onChange.add { changes.add(it) }
        search.onFinish!!(LocationSearchResult("2643743"))
        assertEquals("2643743", YoModel.locationManager.selectedId)
        assertTrue(changes.single().selected)
        // The window shows whatever landscape the landscape manager finds for the selected
        // location.
        assertEquals(YoModel.landscapeManager.findLandscapeIdForLocationId("2643743"), screen.getWindowModel().getState().getLandscapeState().selectedLandscapeId)
        // Puts the shared selection back so other tests start from HOME.
        YoModel.locationManager.selectedId = LocationManager.HOME
    }

    @Test
    fun locationPermissionAnswerReachesTheSearch() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val answers = ArrayList<Boolean>()
        val callback = object : LocationPermissionCallback() {
            override fun onLocationPermissionResult(granted: Boolean) {
                answers.add(granted)
            }

            override fun onResult(grantResults: IntArray) {
            }
        }
        val search = activity.getFragment().mainScreenController.getHost().locationSearch
        // Each call asks only for fine location through the search's permission request.
        val ask = { search.onPermissionRequest!!(PermissionDialogState(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), callback)) }
        ask()
        val request = shadowOf(activity).lastRequestedPermission
        // The request sent to the system also includes coarse location.
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in request.requestedPermissions)
        // Grant results 0 and -1 (granted, denied) make the first answer false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
        // Asked again while that request is open, the system answers with no results: a refusal.
        ask()
        // Grants every permission in the first request, so the third ask must be answered with
        // true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        ask()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, false, true), answers)
    }
}
