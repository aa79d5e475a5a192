// Stand-in for the store's in-app update service (Google Play's app update manager): it answers the
// availability and install states that are set on it, and keeps the update flows asked of it.
package appupdate

import android.app.Activity
import android.content.Intent
import rs.lib.mp.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task

/** The store's answer about an update. Availability: 1 none, 2 available, 3 in progress. Install status 11: downloaded. */
class AppUpdateInfo(private val availability: Int, private val installStatus: Int, private val allowedTypes: Set<Int>) {
    fun updateAvailability(): Int = availability

    fun installStatus(): Int = installStatus

    /** Update types: 0 flexible, 1 immediate. */
    fun isUpdateTypeAllowed(type: Int): Boolean = type in allowedTypes
}

/** Asks the store about an update; fails with [AppUpdateManager.infoError] when that is set. */
class AppUpdateInfoTask(private val manager: AppUpdateManager) : Task() {
    private var info: AppUpdateInfo? = null

    fun getInfo(): AppUpdateInfo? = info

    override fun doStart() {
        val error = manager.infoError
        if (error != null) {
            errorFinish(error)
            return
        }
        info = AppUpdateInfo(manager.availability, manager.installStatus, manager.allowedTypes)
        done()
    }
}

class AppUpdateManager {
    var availability = 1
    var installStatus = 0
    var allowedTypes = setOf(0, 1)
    var infoError: RsError? = null
    /** The update types of the flows started, in order. */
    val flows = ArrayList<Int>()
    var completeCount = 0
        private set
    var isDisposed = false
        private set
    private val installStateSignal = Signal<Any?>()

    /** Install states as numbers: 5 failed, 11 downloaded. */
    fun getInstallStateSignal(): Signal<Any?> = installStateSignal

    fun createInfoTask(): AppUpdateInfoTask = AppUpdateInfoTask(this)

    /** The store's update screen opens; its result comes back to the activity under the request code. */
    fun startUpdateFlowForResult(info: AppUpdateInfo, updateType: Int, activity: Activity, requestCode: Int) {
        flows.add(updateType)
        @Suppress("DEPRECATION")
        activity.startActivityForResult(Intent(UPDATE_FLOW_ACTION).putExtra("updateType", updateType), requestCode)
    }

    fun finishUpdateFlow() {
    }

    /** Restarts the app into the downloaded update. */
    fun completeUpdate() {
        // This only counts the call. Play's completeUpdate restarts the app to install the
        // downloaded update.
        completeCount++
    }

    /** The store reports a new install state. */
    fun setInstallState(state: Int) {
        installStatus = state
        installStateSignal.dispatch(state)
    }

    fun dispose() {
        isDisposed = true
        installStateSignal.removeAll()
    }

    companion object {
        const val UPDATE_FLOW_ACTION = "appupdate.UPDATE_FLOW"
    }
}
