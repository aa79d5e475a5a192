/*
 * Hosts the main screen: a frame holding a hidden container for the landscape organizer.
 * onViewCreated creates MainScreenController, wires the location search callbacks, and creates the
 * update, organizer and test controllers that later lifecycle methods rely on. Lifecycle changes
 * go to FragmentCallbacks, and back presses go first to the organizer and then to backSignal.
 * Permission requests get increasing request codes, each mapped to a callback that is removed when
 * its result arrives. Organizer results, imports and location search results end by asking the
 * host actions to show a landscape.
 */
package app.host.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import app.permission.LocationPermissions
import core.AppEnvironment
import appui.LocationPermissionCallback
import core.Logger
import grants.GrantResults
import i18n.translate
import importer.LandscapeImportTask
import landscape.LandscapeImport
import panel.MainPanel
import permission.PermissionCallback
import rs.lib.mp.event.SimpleSignal
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import search.LocationSearchResult
import ui.PermissionDialogState
import ui.WindowTransitionState
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.ui.LandscapeOrganizerResult

class MainFragment : Fragment() {
    /**
     * Set in onViewCreated. Reading it before the view exists throws, which also holds for
     * mainPanel.
     */
    lateinit var mainScreenController: MainScreenController
        private set
    /**
     * True from onViewCreated until onDestroyView.
     */
    var isNativeReady = false
        private set
    /**
     * Reads and writes the activity's requested orientation, so it needs an attached activity.
     */
    var orientation: Int
        get() = requireActivity().requestedOrientation
        set(value) {
            requireActivity().requestedOrientation = value
        }
    private val backSignal = SimpleSignal()
    /**
     * The last task importLandscape started. An import's finish listener reads it to cancel a task
     * that is still running.
     */
    private var landscapeImportTask: Task? = null
    private var landscapeImport: LandscapeImport? = null
    /**
     * Keys come from nextPermissionRequestCode, which starts at 1 and rises with each request, so
     * requests that overlap keep separate callbacks.
     */
    private val permissionCallbacks = HashMap<Int, PermissionCallback>()
    private var nextPermissionRequestCode = 1
    /**
     * Receives the fragment's size, show, hide and visibility changes.
     */
    private val callbacks = FragmentCallbacks(this)
    lateinit var appUpdateController: AppUpdateController
        private set
    lateinit var landscapeOrganizerController: LandscapeOrganizerController
        private set
    /** Runs the debug tests of loads and pages from the main screen. */
    lateinit var testController: TestController
        private set
    /**
     * Created on first use, with the activity attached at that time, and kept afterwards.
     */
    val links by lazy { Links(requireActivity()) }
    val mainPanel: MainPanel
        get() = mainScreenController.mainPanel

    /** Back closes what the organizer shows first; otherwise the screen gets it. */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (!landscapeOrganizerController.handleBack()) backSignal.dispatch()
        }
    }

    /**
     * The landscape screen, with the native window over it: the frame that the landscape organizer
     * is shown in, hidden while nothing is in it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // showNativeWindow and hideNativeWindow find this view by its id.
        val nativeWindow = FrameLayout(requireContext()).apply {
            id = R.id.landscape_organizer_container
            visibility = View.GONE
        }
        return FrameLayout(requireContext()).apply { addView(nativeWindow) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Created first because the location search hookup below reads its host.
        mainScreenController = MainScreenController(this, view)
        isNativeReady = true
        // Reports width and height on each layout change. Example: left 0 and right 1080 give a
        // width of 1080.
        view.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            callbacks.onSizeChanged(right - left, bottom - top)
        }
        mainScreenController.getHost().locationSearch.let {
            it.onOpenActivity = WindowTransitionCallback(this)
            it.onFinish = LocationSearchCallback(this)
            it.onPermissionRequest = PermissionDialogCallback(this)
        }
        appUpdateController = AppUpdateController(this)
        appUpdateController.registerInstallCallback()
        landscapeOrganizerController = LandscapeOrganizerController(this)
        // Runs only when the fragment is rebuilt from saved state, and routes the result to the
        // same handler that open uses.
        if (savedInstanceState != null) landscapeOrganizerController.restoreOrganizer { onOrganizerResult(it) }
        testController = TestController(this)
        // Bound to viewLifecycleOwner, so the callback goes away with the view and is not added
        // twice when the view is rebuilt.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backCallback)
    }

    override fun onResume() {
        super.onResume()
        // An organizer restored after the activity was made anew is shown again.
        if (landscapeOrganizerController.pendingRestore) showNativeWindow()
        landscapeOrganizerController.restoreIfPending()
        landscapeOrganizerController.applyPendingResult()
    }

    override fun onStart() {
        super.onStart()
        callbacks.onShow()
    }

    override fun onStop() {
        callbacks.onHide()
        testController.onStop()
        super.onStop()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        callbacks.onVisibilityChanged(!hidden)
    }

    /**
     * isNativeReady turns false before the controllers are disposed. Disposing the update
     * controller also stops its restart prompt.
     */
    override fun onDestroyView() {
        isNativeReady = false
        landscapeOrganizerController.onViewDestroyed()
        appUpdateController.dispose()
        mainScreenController.dispose()
        super.onDestroyView()
    }

    fun getBackSignal(): SimpleSignal = backSignal

    /**
     * Checks the fragment's lifecycle, not the view's. Posted and async callbacks use it before
     * they touch the fragment.
     */
    fun isDestroyed(): Boolean = lifecycle.currentState == Lifecycle.State.DESTROYED

    fun landscapeImportTask(): Task? = landscapeImportTask

    fun setLandscapeImport(landscapeImport: LandscapeImport) {
        this.landscapeImport = landscapeImport
    }

    fun showNativeWindow() {
        // Does nothing when there is no view, because of the safe calls.
        view?.findViewById<View>(R.id.landscape_organizer_container)?.visibility = View.VISIBLE
    }

    fun hideNativeWindow() {
        view?.findViewById<View>(R.id.landscape_organizer_container)?.visibility = View.GONE
    }

    /** Opens the landscape organizer on the selected location's landscape; the landscape chosen there is shown. */
    fun openLandscapeOrganizer(metaInfo: Bundle? = null) {
        landscapeOrganizerController.open(metaInfo) { onOrganizerResult(it) }
    }

    private fun onOrganizerResult(result: LandscapeOrganizerResult) {
        // A result with a null landscapeId changes nothing.
        val landscapeId = result.landscapeId ?: return
        YoModel.landscapeManager.selectLandscape(landscapeId)
        mainScreenController.getHost().getActions().mainSelectLandscape(landscapeId)
    }

    /** An activity that the organizer opened has closed. */
    fun onOrganizerClosed() {
        Logger.info("MainFragment", "organizer activity closed")
    }

    /** The prompt to restart into the downloaded update was closed; the update waits for the next start. */
    fun onRestartDialogDismiss() {
        Logger.info("MainFragment", "restart dialog dismissed")
    }

    /** Imports the landscape file at the url and shows it. */
    fun importLandscape(uri: Uri) {
        // The new task replaces the stored one before it starts.
        val task = LandscapeImportFactory(uri, this).build()
        landscapeImportTask = task
        task.start()
    }

    fun setNativeVisible() = showNativeWindow()

    fun requestPermissionsFromScreen(permissions: Array<String>, callback: PermissionCallback) {
        // Example: the first request uses code 1 and the next uses 2.
        val requestCode = nextPermissionRequestCode++
        permissionCallbacks[requestCode] = callback
        @Suppress("DEPRECATION")
        requestPermissions(permissions, requestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // remove hands the callback back only once, so a repeated or unknown code is ignored.
        permissionCallbacks.remove(requestCode)?.onResult(grantResults)
    }

    fun onLocationSearchPermissionRequested(state: PermissionDialogState) {
        requestPermissionsFromScreen(LocationPermissions.getRequiredPermissions(), PermissionResultCallback(state))
    }

    fun onOpenActivityFromLocationSearch(state: WindowTransitionState) {
        @Suppress("DEPRECATION")
        startActivityForResult(state.intent, state.requestCode)
    }

    /** Offers the landscape to the apps that can receive it, once its share intent is built. */
    fun shareLandscape(info: LandscapeInfo) {
        // The chooser opens only if the task built an intent and the fragment is not destroyed.
        // Otherwise nothing is shown.
        val task = ShareLandscapeTask(info)
        task.onFinishSignal.add {
            val intent = task.shareIntent
            if (intent != null && !isDestroyed()) startActivity(Intent.createChooser(intent, translate("Share")))
        }
        task.start()
    }

    /** The location found becomes the selected one, and the screen shows its landscape. */
    fun onLocationSearchFinish(result: LocationSearchResult) {
        Logger.info("MainFragment", "location search finished, locationId=${result.locationId}")
        // A null locationId stops here, after the log line above.
        val locationId = result.locationId ?: return
        YoModel.locationManager.selectedId = locationId
        YoModel.locationManager.apply()
        // The landscape that belongs to the newly selected location is what the screen is asked to
        // show.
        val landscapeId = YoModel.landscapeManager.findLandscapeIdForLocationId(locationId)
        mainScreenController.getHost().getActions().mainSelectLandscape(landscapeId)
    }

    /**
     * Like the two adapters below, this casts the untyped value from location search; a value of
     * another type throws ClassCastException.
     */
    internal class WindowTransitionCallback(private val receiver: MainFragment) : (Any?) -> Unit {
        override fun invoke(value: Any?) {
            receiver.onOpenActivityFromLocationSearch(value as WindowTransitionState)
        }
    }

    internal class LocationSearchCallback(private val receiver: MainFragment) : (Any?) -> Unit {
        override fun invoke(value: Any?) {
            receiver.onLocationSearchFinish(value as LocationSearchResult)
        }
    }

    internal class PermissionDialogCallback(private val receiver: MainFragment) : (Any?) -> Unit {
        override fun invoke(value: Any?) {
            receiver.onLocationSearchPermissionRequested(value as PermissionDialogState)
        }
    }

    /**
     * The listener is attached before the task is returned, so it is in place when importLandscape
     * starts the task.
     */
    internal class LandscapeImportFactory(
        private val uri: Uri,
        private val host: MainFragment
    ) : TaskBuilder {

        override fun build(): Task {
            val uriText = uri.toString()
            val importTask = LandscapeImportTask(uriText)
            val onFinishSignal = importTask.onFinishSignal
            onFinishSignal.add(LandscapeImportListener(importTask, host))
            return importTask
        }

        private class LandscapeImportListener(
            private val importTask: LandscapeImportTask,
            private val host: MainFragment
        ) : EventListener<Any?> {

            override fun onEvent(event: Any?) {
                onImportFinished(event as TaskEvent)
            }

            /**
             * The checks run in order: a null result logs a warning, and a cancelled task or a
             * destroyed fragment stops silently. Then a running task is cancelled, the import runs
             * on the window model without animation, and selection is posted.
             */
            private fun onImportFinished(event: TaskEvent) {
                val landscapeId = importTask.getResult()
                if (landscapeId == null) {
                    Logger.warning("landscape import error")
                    return
                }
                if (importTask.isCancelled) {
                    return
                }
                if (host.isDestroyed()) {
                    return
                }
                // The stored task may be a later import than this one. If it is still running, it
                // is cancelled before this import is applied.
                host.landscapeImportTask()?.let { previousTask ->
                    if (previousTask.isRunning) {
                        previousTask.cancel()
                    }
                }

                Logger.info("MainFragment", "importing landscape finished - $landscapeId")

                val profile = host.mainScreenController.getWindowModel()
                    .getState()
                    .getLandscapeState()
                    .getProfile()
                // The import is built from the landscape profile in the current window state.
                val landscapeImport = LandscapeImport(profile, landscapeId)
                host.setLandscapeImport(landscapeImport)
                landscapeImport.animated = false
                host.mainScreenController
                    .getWindowModel()
                    .getCommands()
                    .execute(landscapeImport, true)

                val mainThread = AppEnvironment.threadController
                // Selection is posted rather than done inline. That is why showLandscapeSelected
                // checks for a destroyed fragment again.
                mainThread.post {
                    showLandscapeSelected(host, landscapeId)
                }
            }

            private fun showLandscapeSelected(host: MainFragment, landscapeId: String) {
                if (host.isDestroyed()) {
                    return
                }
                YoModel.landscapeManager.selectLandscape(landscapeId)
                host.mainScreenController.getHost()
                    .getActions()
                    .mainSelectLandscape(landscapeId)
            }
        }
    }

    private class PermissionResultCallback(
        private val dialogState: PermissionDialogState
    ) : PermissionCallback() {

        /**
         * The dialog state's callback must be a LocationPermissionCallback, or the cast throws. It
         * first gets one granted flag, false for an empty array such as from an interrupted
         * request, then the raw results.
         */
        override fun onResult(grantResults: IntArray) {
            val permissionDialog = dialogState.callback as LocationPermissionCallback
            permissionDialog.onLocationPermissionResult(
                grantResults.isNotEmpty() && GrantResults.isGranted(grantResults)
            )
            permissionDialog.onResult(grantResults)
        }
    }

    private class PurgeFinishListener : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            onPurgeFinished(event as TaskEvent)
        }

        private fun onPurgeFinished(event: TaskEvent) {
            Logger.info("FilePurgeManager.runningFileTasks.finish")
        }
    }

    private class NoOpEventListener : EventListener<Any?> {
        override fun onEvent(event: Any?) {
        }
    }
}
