/*
 * Drives the host fragment's app update controller on HostActivity against the AppUpdateManager
 * that AppServices.platform holds. The tests set that manager's availability, allowedTypes,
 * infoError and install state. A session starts with update type 0 or 1, and each flow it starts
 * is recorded in manager.flows. flowEnds hands a result code back to the activity for the next
 * activity started for result, as the end of that flow. Install states then lead to a restart
 * prompt, a completion count or errors, which the session callbacks collect into errors.
 */
package app.host.main

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import appupdate.AppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import rs.lib.mp.RsError
import services.AppServices
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private val controller = activity.getFragment().appUpdateController
    /**
     * The manager last created by the platform during activity setup; !! fails when there is none.
     */
    private val manager: AppUpdateManager = AppServices.platform.lastAppUpdateManager!!
    private val errors = ArrayList<RsError>()

    /**
     * A restart prompt is recognised only by the end of its message text.
     */
    private fun isRestartPrompt(dialog: Dialog?) = dialog is AlertDialog && shadowOf(dialog).message.toString().endsWith("update has just been downloaded.")

    /**
     * Only the latest alert dialog is considered; the result is null when that dialog is not the
     * restart prompt.
     */
    private fun restartPrompt(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { isRestartPrompt(it) } as AlertDialog?

    private fun flowEnds(resultCode: Int) {
        val shadow = shadowOf(activity)
        // Pops the next activity started for result and returns resultCode for its intent. Each
        // call needs a start that has not been answered yet.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, null)
    }

    @Test
    fun availableUpdateFlowsAndOffersRestartOnceDownloaded() {
        manager.availability = 2
        controller.startUpdateSession(0) { errors.add(it) }
        assertEquals(listOf(0), manager.flows)
        flowEnds(Activity.RESULT_OK)
        manager.setInstallState(11)
        // Install state 11 must raise the prompt; its positive button completes the update.
        restartPrompt()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, manager.completeCount)
        assertTrue(errors.isEmpty())
        // At the next start a downloaded update is offered again; one in progress resumes its flow.
        manager.availability = 3
        // Clears the recorded dialogs so the next restartPrompt can only find a dialog raised by
        // registerInstallCallback.
        ShadowAlertDialog.reset()
        controller.registerInstallCallback()
        assertTrue(restartPrompt() != null)
        assertEquals(listOf(0, 1), manager.flows)
    }

    @Test
    fun twoFlowsOfferOneRestartAndEndOnce() {
        manager.availability = 2
        repeat(2) {
            controller.startUpdateSession(0) { errors.add(it) }
            flowEnds(Activity.RESULT_OK)
        }
        manager.setInstallState(11)
        // Two sessions each had their flow accepted, yet all the dialogs shown hold only one
        // restart prompt.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().count { isRestartPrompt(it) })
        manager.setInstallState(5)
        // Install state 5 gives a single error for both sessions.
        assertEquals(1, errors.size)
    }

    @Test
    fun sessionsEndWithAnError() {
        // The first session runs before any availability is set and must end in an error. The
        // second asks for type 0 while only type 1 is allowed, which gives the second error.
        controller.startUpdateSession(0) { errors.add(it) }
        manager.availability = 2
        manager.allowedTypes = setOf(1)
        controller.startUpdateSession(0) { errors.add(it) }
        assertEquals(2, errors.size)
        controller.startUpdateSession(1) { errors.add(it) }
        manager.setInstallState(5)
        assertEquals(3, errors.size)
        // The user cancelled an immediate update: it is asked for again.
        controller.startUpdateSession(1) { errors.add(it) }
        flowEnds(Activity.RESULT_CANCELED)
        // Three type-1 flows in all: the one at the third session, plus one for the last session
        // and its repeat after the cancel.
        assertEquals(listOf(1, 1, 1), manager.flows)
        assertEquals(4, errors.size)
    }

    @Test
    fun sessionsThatCannotAskTheStoreEndWithAnError() {
        manager.infoError = RsError("error", "No network")
        controller.startUpdateSession(0) { errors.add(it) }
        assertEquals(1, errors.size)
        manager.infoError = null
        manager.availability = 2
        // YoModel is shared by all tests, so the store is put back in the finally block even if
        // the call throws.
        YoModel.store = Store.HUAWEI
        try {
            controller.startUpdateSession(0) { errors.add(it) }
        } finally {
            YoModel.store = Store.PLAY_STORE
        }
        assertEquals(2, errors.size)
        // Neither session got as far as starting a flow.
        assertTrue(manager.flows.isEmpty())
    }

    @Test
    fun flowEndsAfterTheSessionEndedReachNoCallback() {
        manager.availability = 2
        controller.startUpdateSession(1) { errors.add(it) }
        // The user cancels the immediate update twice; it is asked for each time.
        flowEnds(Activity.RESULT_CANCELED)
        flowEnds(Activity.RESULT_CANCELED)
        // The first flow plus one more after each of the two cancels gives three.
        assertEquals(listOf(1, 1, 1), manager.flows)
        // Then the update is taken, but its download fails.
        flowEnds(Activity.RESULT_OK)
        manager.setInstallState(5)
        // The failing download ends the session with exactly one error.
        assertEquals(1, errors.size)
    }
}
