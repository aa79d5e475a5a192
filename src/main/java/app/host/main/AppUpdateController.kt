/*
 * Runs in-app update sessions for MainFragment through the platform AppUpdateManager.
 * startUpdateSession stores a caller callback and starts an info task; its AppUpdateInfoListener
 * either ends the session with an error or calls startUpdateFlow. registerInstallCallback runs a
 * separate info task whose AppUpdateFinishListener may show the restart prompt or start a flow of
 * type 1. startUpdateFlow records updateType and pendingUpdate, attaches updateListener to the
 * install state signal and launches the flow with request code 18. The activity result must then
 * reach onUpdateComplete, which reads and clears those fields.
 */
package app.host.main

import analytics.Analytics
import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Toast
import appupdate.AppUpdateInfo
import appupdate.AppUpdateInfoTask
import appupdate.AppUpdateManager
import core.Logger
import i18n.translate
import resources.Icons
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import services.AppServices
import yo.app.R
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoModelHelper

class AppUpdateController(private val fragment: MainFragment) {

    /**
     * Set by dispose and read only by showRestartPrompt, so a late install event or info result
     * opens no dialog once the view is gone.
     */
    private var disposed = false

    private val updateManager: AppUpdateManager

    /**
     * Set only in startUpdateFlow and read with checkNotNull in onUpdateComplete, so
     * onUpdateComplete must follow a flow started here.
     */
    private var pendingUpdate: AppUpdateInfo? = null
    /**
     * The session callback only ever receives an error, and each path that invokes it sets it to
     * null afterwards.
     */
    private var callback: ((RsError) -> Unit)? = null
    /**
     * -1 means no flow is running. Otherwise it holds the type given to startUpdateFlow, which
     * lets a cancelled type 1 flow be restarted.
     */
    private var updateType = -1

    /**
     * Gets install states as numbers from the manager's signal. startUpdateFlow adds it at most
     * once, because of its has check, and it removes itself on status 20.
     */
    private val updateListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            handleUpdateEvent((event as Number).toInt())
        }

        // The three checks are independent. Status 5 ends the session with an error and resets all
        // session state, 11 shows the restart prompt, 20 detaches the listener, and any other
        // status is ignored.
        private fun handleUpdateEvent(installStatus: Int) {
            if (installStatus == 5) {
                this@AppUpdateController.callback?.invoke(RsError("error", translate("Error")))
                this@AppUpdateController.callback = null
                this@AppUpdateController.updateType = -1
                pendingUpdate = null
            }
            if (installStatus == 11) {
                showRestartPrompt()
            }
            if (installStatus == 20) {
                updateManager.getInstallStateSignal().remove(this)
            }
        }
    }

    /**
     * AppServices.initialize runs before platform is read, so the manager comes from initialized
     * services.
     */
    init {
        Logger.info("AppUpdateController()")
        AppServices.initialize()
        updateManager = AppServices.platform.getAppUpdateManager()
    }

    fun dispose() {
        disposed = true
        Logger.info("AppUpdateController.dispose()")
        updateManager.dispose()
    }

    /**
     * Checks for an update already under way when the screen is created. No session callback is
     * involved; AppUpdateFinishListener handles the result.
     */
    fun registerInstallCallback() {
        val infoTask = updateManager.createInfoTask()
        infoTask.onFinishCallback = AppUpdateFinishListener(infoTask, this)
        infoTask.start()
    }

    /**
     * Expects the result of the flow launched in startUpdateFlow. The type and update are copied
     * before the fields are cleared, so a cancel can relaunch the same update.
     */
    fun onUpdateComplete(resultCode: Int) {
        Logger.info("AppUpdateController.onUpdateComplete()")

        val activity = fragment.getActivity()

        updateManager.finishUpdateFlow()

        val type = this.updateType
        // Throws if no flow was launched, since pendingUpdate is set only in startUpdateFlow.
        val update = checkNotNull(this.pendingUpdate)
        updateType = -1
        pendingUpdate = null

        // On success the session goes on: the download's install states end it. A flow restarted
        // after a cancel has no callback left.
        if (resultCode != Activity.RESULT_OK) {
            callback?.invoke(RsError("error", translate("Error")))
            callback = null
        }

        // This is the only branch that returns before the error toast.
        if (resultCode == Activity.RESULT_OK) {
            Logger.info("ok")
            Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show()
            Analytics.logEvent("app_update_success", null)
            return
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logger.info("Activity.RESULT_CANCELED")
            Analytics.logEvent("app_update_cancelled", null)
            // Example: a cancel with type 1 calls startUpdateFlow again, which sets updateType and
            // pendingUpdate back. The error toast below still shows, and the callback is already
            // null.
            if (type == 1) { // restart update flow
                startUpdateFlow(update, type)
            }
        } else if (resultCode == 1) {
            Logger.info("ActivityResult.RESULT_IN_APP_UPDATE_FAILED")
            Analytics.logEvent("app_update_failed", null)
        } else {
            Logger.info("Unexpected resultCode=$resultCode")
        }

        // Reached by cancel, failure and unknown result codes alike.
        Toast.makeText(activity, "App update error, resultCode=$resultCode", Toast.LENGTH_LONG).show()
    }

    /**
     * Replaces any earlier callback without invoking it.
     */
    fun startUpdateSession(updateType: Int, callback: (RsError) -> Unit) {
        Logger.info("AppUpdateController.startUpdateSession(), updateType=$updateType")
        this.callback = callback

        val infoTask = updateManager.createInfoTask()
        infoTask.onFinishCallback = AppUpdateInfoListener(infoTask, this, updateType)
        infoTask.start()
    }

    /**
     * The positive button asks the manager to complete the update. Any way the dialog closes is
     * reported to the fragment.
     */
    private fun showRestartPrompt() {
        if (disposed) {
            return
        }
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setMessage(translate("YoWindow update has just been downloaded."))
        builder.setIcon(Icons.update)
        val s = translate("Restart").uppercase()
        builder.setPositiveButton(s) { _, _ ->
            updateManager.completeUpdate()
        }
        val dialog = builder.create()
        dialog.setOnDismissListener { fragment.onRestartDialogDismiss() }
        dialog.show()
    }

    /**
     * Session state is stored before launch because onUpdateComplete reads it when the result
     * returns. Callers are AppUpdateInfoListener, AppUpdateFinishListener and a cancelled type 1
     * flow.
     */
    private fun startUpdateFlow(update: AppUpdateInfo, updateType: Int) {
        Logger.info("AppUpdateController.startUpdateFlow(), updateType=$updateType")
        Analytics.logEvent("app_update_start_flow", null)

        this.updateType = updateType
        pendingUpdate = update

        val activity = fragment.requireActivity()
        if (!updateManager.getInstallStateSignal().has(updateListener)) updateManager.getInstallStateSignal().add(updateListener)
        Logger.info("Before startUpdateFlowForResult()")
        updateManager.startUpdateFlowForResult(update, updateType, activity, 18)
    }

    /**
     * Handles the info task from startUpdateSession. Every branch either starts a flow or invokes
     * and clears the callback. The checks run in this order: task failure, availability not 2,
     * type not allowed, then store. checkNotNull requires the callback that startUpdateSession
     * set.
     */
    private class AppUpdateInfoListener(
        private val task: AppUpdateInfoTask,
        private val controller: AppUpdateController,
        private val updateType: Int
    ) : Task.FinishCallback {

        override fun onFinish(event: TaskEvent) {
            // A failed info task ends the session with an error.
            if (!task.isSuccess()) {
                checkNotNull(controller.callback).invoke(RsError("error", translate("Error")))
                controller.callback = null
                return
            }

            // A successful task must carry info; null throws.
            val update = checkNotNull(task.getInfo())

            if (update.updateAvailability() != 2 /*UpdateAvailability.UPDATE_AVAILABLE*/) {
                Logger.info("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + update.updateAvailability())
                checkNotNull(controller.callback).invoke(RsError("error", translate("Error")))
                controller.callback = null
                return
            }

            if (!update.isUpdateTypeAllowed(updateType)) {
                val message = "Update type is not allowed, updateType=$updateType"
                Logger.warning(message)
                checkNotNull(controller.callback).invoke(RsError("error", translate("Error")))
                controller.callback = null
                return
            }
            // On the Huawei store no flow is started, and the session ends with an error.
            if (YoModel.store != Store.HUAWEI) {
                controller.startUpdateFlow(update, updateType)
            } else {
                checkNotNull(controller.callback).invoke(RsError("error", translate("Error")))
                controller.callback = null
            }
        }
    }

    /**
     * Handles the info task from registerInstallCallback. A failed task is ignored without any
     * error. For stores other than Store.HUAWEI, install status 11 shows the restart prompt and
     * availability 3 starts a type 1 flow, and both can happen for the same info.
     */
    private class AppUpdateFinishListener(
        private val task: AppUpdateInfoTask,
        private val controller: AppUpdateController
    ) : Task.FinishCallback {

        override fun onFinish(event: TaskEvent) {
            if (!task.isSuccess()) return

            if (YoModel.store != Store.HUAWEI) {
                val update = checkNotNull(task.getInfo())

                if (update.installStatus() == 11) {
                    controller.showRestartPrompt()
                }

                if (update.updateAvailability() == 3) {
                    controller.startUpdateFlow(update, 1)
                }
            }
        }
    }

    companion object {
        fun showUpdateRequiredDialog(fragment: MainFragment) {
            val title = translate("Download new version!")
            val message = translate("You need to update YoWindow")
            val builder = AlertDialog.Builder(fragment.getActivity())
            builder.setMessage(message)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(title)
                .setPositiveButton(translate("Update"), null)
            // The later call wins, so back and outside taps do not close the dialog.
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()

            // The button exists only after show. Setting its click listener directly replaces the
            // dialog's own handling, so a tap opens the store page and the dialog stays open.
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setOnClickListener { view -> openStorePage(fragment, view) }
        }

        private fun openStorePage(fragment: MainFragment, view: View) {
            val activity = fragment.requireActivity()
            YoModelHelper.openStoreRatePage(activity)
        }
    }
}
