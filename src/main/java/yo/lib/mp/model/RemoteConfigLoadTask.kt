/*
 * Composes remote config loading. The bundled defaults load first and mark the config as loaded
 * when that child finishes. Then, only when a download is required, a download wrapped in a
 * timeout child is added.
 */
package yo.lib.mp.model

import core.DebugFlags
import core.Logger
import request.LoadRequest
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutChildTask

/**
 * Loads default config loader first then downloaded config
 */
class RemoteConfigLoadTask(private val defaultsXmlLocator: LoadRequest) : CompositeTask() {
    override fun doInit() {
        val model = YoModel
        val remoteConfigService = model.remoteConfig.service

        // Developer mode, with fetches that skip the cache age, is for debug builds only.
        remoteConfigService.setDeveloperMode(DebugFlags.isDebug)
        val defaultsXmlLoadTask = remoteConfigService.setDefaults(defaultsXmlLocator)
        defaultsXmlLoadTask.onFinishCallbackFun = {
            YoModel.remoteConfig.isLoaded = true
        }
        add(defaultsXmlLoadTask, true, "successive")

        // Without a required download, only the defaults are loaded.
        if (!model.remoteConfig.isDownloadRequired()) {
            return
        }

        val remoteConfigDownloadTask = model.remoteConfig.createDownloadTask()
        // A 3000 ms limit applies only when no config was downloaded before; after an earlier
        // download the value is 0.
        val timeoutMs = when {
            model.remoteConfig.getWasDownloaded() -> 0L
            else -> 3000L
        }
        val timeoutTask = TimeoutChildTask(timeoutMs, remoteConfigDownloadTask)

        // The timeout log is attached only in the first-download case.
        if (timeoutMs != 0L) {
            timeoutTask.onFinishCallback = object : Task.FinishCallback {
                override fun onFinish(event: TaskEvent) {
                    if (timeoutTask.timedOut) {
                        Logger.info("RemoteConfigDownloadTask timeout")
                    }
                }
            }
        }
        add(timeoutTask, true, "successive")
    }
}
