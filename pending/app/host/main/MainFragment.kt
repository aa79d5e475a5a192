package app.host.main

import android.net.Uri
import appui.LocationPermissionCallback
import base.Logger
import grants.GrantResults
import importer.LandscapeImportTask
import landscape.LandscapeImport
import permission.PermissionCallback
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import runtime.AppRuntime
import search.LocationSearchResult
import ui.PermissionDialogState
import ui.WindowTransitionState

class MainFragment {

    /**
     * Adapts an untyped callback. A value of any other type throws ClassCastException.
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
        ) : EventListener {

            override fun onEvent(event: Any?) {
                onImportFinished(event as TaskEvent)
            }

            /**
             * The checks run in order. A null result only logs a warning. A cancelled import or a
             * destroyed host drops the result without touching the screen.
             */
            private fun onImportFinished(event: TaskEvent) {
                val landscapeId = importTask.getResult()
                if (landscapeId == null) {
                    Logger.warning("landscape import error")
                    return
                }
                if (importTask.isCancelled()) {
                    return
                }
                if (host.isDestroyed()) {
                    return
                }
                // A still-running earlier import task is cancelled before this result is applied.
                host.landscapeImportTask()?.let { previousTask ->
                    if (previousTask.isRunning) {
                        previousTask.cancel()
                    }
                }

                Logger.log("MainFragment", "importing landscape finished - $landscapeId")

                val profile = host.mainScreenController.getWindowModel()
                    .getState()
                    .getLandscapeState()
                    .getProfile()
                val landscapeImport = LandscapeImport(profile, landscapeId)
                // The import is stored on the host before the command executes, with animation
                // turned off.
                host.setLandscapeImport(landscapeImport)
                landscapeImport.animated = false
                host.mainScreenController
                    .getWindowModel()
                    .getCommands()
                    .execute(landscapeImport, true)

                // Selection is posted to the main thread, so the host may be destroyed by the time
                // it runs. showLandscapeSelected checks that again.
                val mainThread = AppRuntime.getInstance().getMainThread()
                mainThread.post {
                    showLandscapeSelected(host, landscapeId)
                }
            }

            private fun showLandscapeSelected(host: MainFragment, landscapeId: String) {
                if (host.isDestroyed()) {
                    return
                }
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
         * An empty result array counts as not granted, as when the request was interrupted. Both
         * the location result and the raw results are passed on.
         */
        override fun onResult(grantResults: IntArray) {
            val permissionDialog = dialogState.callback as LocationPermissionCallback
            permissionDialog.onLocationPermissionResult(
                grantResults.isNotEmpty() && GrantResults.isGranted(grantResults)
            )
            permissionDialog.onResult(grantResults)
        }
    }

    private class PurgeFinishListener : EventListener {
        override fun onEvent(event: Any?) {
            onPurgeFinished(event as TaskEvent)
        }

        private fun onPurgeFinished(event: TaskEvent) {
            Logger.info("FilePurgeManager.runningFileTasks.finish")
        }
    }

    private class NoOpEventListener : EventListener {
        override fun onEvent(event: Any?) {
        }
    }
}
