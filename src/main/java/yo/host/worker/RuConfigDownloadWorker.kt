/*
 * Downloads a JSON config file through WorkManager and stores its "root_domain" value in
 * GeneralSettings.serverRootDomain. downloadIfDue checks the fetch policy and a minimum interval,
 * then scheduleDownload enqueues a unique one-time request that needs a network connection.
 * WorkManager then calls startWork, which chooses one of four file names from the device language
 * and home country and starts a JsonDownloadTask. The task's finish callback completes the future
 * as cancelled, failed or successful. onStopped cancels the task by posting to
 * AppEnvironment.threadController.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import config.WorkFlags
import core.AppContext
import core.DebugFlags
import core.Logger
import core.AppEnvironment
import com.google.common.util.concurrent.ListenableFuture
import locale.ErrorFactory
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import time.TimeUtil
import yo.lib.mp.model.options.GeneralSettings

class RuConfigDownloadWorker(context: Context, params: WorkerParameters) :
    ListenableWorker(context, params) {
    /**
     * The download in progress, kept so onStopped can cancel it; cancelTask clears it afterwards.
     */
    private var task: CompositeTask? = null
    /**
     * Assigned by startDownload before the task starts; onTaskFinished completes the completer it
     * receives as an argument.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun onStopped() {
        Logger.info("RuConfigDownloadWorker.onStopped()")
        AppEnvironment.threadController.post {
            cancelTask(this)
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        // startDownload runs inside the resolver, so the returned future stays pending until the
        // task's finish callback sets it.
        return CallbackToFutureAdapter.getFuture { startDownload(this, it) }
    }

    companion object {
        /**
         * The task is cancelled only while it is running, but the reference is cleared in both
         * cases, so a second call does nothing.
         */
        private fun cancelTask(worker: RuConfigDownloadWorker) {
            worker.task?.let {
                if (it.isRunning) {
                    it.cancel()
                }
                worker.task = null
            }
        }

        private fun startDownload(
            worker: RuConfigDownloadWorker,
            completer: CallbackToFutureAdapter.Completer<Result>
        ) {
            Logger.info("RuConfigDownloadWorker.startWork()")
            worker.completer = completer
            val locale = Locale.getDefault()
            val isRussianLocale = ErrorFactory.getLanguage(locale.language) == "ru"
            val isRussianHomeLocation = GeneralSettings.lastHomeCountryCode == "ru"
            // The combined case must come first. Example: Russian language with home country "ru"
            // gives ruConfigUrl + "ru_config_ru_locale_ru_home.json", and with neither it gives
            // "ru_config.json".
            val configPath = GeneralSettings.ruConfigUrl + when {
                isRussianLocale && isRussianHomeLocation -> "ru_config_ru_locale_ru_home.json"
                isRussianLocale -> "ru_config_ru_locale.json"
                isRussianHomeLocation -> "ru_config_ru_home.json"
                else -> "ru_config.json"
            }

            val task = JsonDownloadTask(configPath, false)
            worker.task = task
            // The callback is attached before start() so that a quick finish is not missed.
            task.onFinishCallbackFun = { onTaskFinished(task, completer, it) }
            Logger.info("RuConfigDownloadWorker.onStartJob(), before task.start()")
            task.start()
        }

        private fun onTaskFinished(
            task: JsonDownloadTask,
            completer: CallbackToFutureAdapter.Completer<Result>,
            event: TaskEvent
        ) {
            // Cancellation is checked before the error, so a task stopped by onStopped ends as
            // cancelled rather than failed.
            if (task.isCancelled) {
                completer.setCancelled()
                return
            }

            val error = task.error
            if (error != null) {
                Logger.info("RuConfigDownloadWorker, finish, error")

                // Only a 404 resets the stored domain to null. Other errors keep the previous
                // value and end the run with failure.
                if (error is HttpError && error.code == 404) {
                    Logger.info("File not found, rootDomain discarded to default")
                    GeneralSettings.serverRootDomain = null
                }
                completer.set(Result.failure())
            } else {
                Logger.info("RuConfigDownloadWorker, finish, success")
                // When the key is missing the value is null, and the assignment below clears the
                // stored domain.
                val rootDomain = JsonUtil.getString(task.jsonObject, "root_domain")
                rootDomain?.let { Logger.info("""ru_config detected domain: "$rootDomain"""") }
                GeneralSettings.serverRootDomain = rootDomain
                completer.set(Result.success())
            }
        }

        fun scheduleDownload() {
            Logger.info("RuConfigDownloadWorker.download(), scheduling...")

            val workManager = WorkManager.getInstance(AppContext.getContext())
            // The worker reads no input, so the data is empty.
            val data = Data.Builder()
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Exponential backoff starts at 5000 ms.
            val work =
                OneTimeWorkRequest.Builder(RuConfigDownloadWorker::class.java)
                    .setInputData(data)
                    .addTag("ruConfig")
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        5000,
                        TimeUnit.MILLISECONDS
                    )
                    .setConstraints(constraints)
                    .build()

            // When WorkFlags.enabled is false, nothing is enqueued. REPLACE swaps out any pending
            // or running work that has the same unique name.
            if (WorkFlags.enabled) {
                workManager.enqueueUniqueWork(
                    "download-ru-config",
                    ExistingWorkPolicy.REPLACE,
                    work,
                )
            }
        }

        fun isDownloadScheduled(): Boolean {
            val workManager = WorkManager.getInstance(AppContext.getContext())
            // get() blocks the calling thread until WorkManager answers the tag query.
            val workInfos = workManager.getWorkInfosByTag("ruConfig").get()
            return workInfos.any { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }
        }

        /**
         * If download condition are met and last download was a while ago, schedule a download.
         */
        fun downloadIfDue() {
            val locale = Locale.getDefault()
            val isRussianLocale = ErrorFactory.getLanguage(locale.language) == "ru"

            val fetchPolicy = GeneralSettings.ruConfigFetchPolicy
            // Only policy "all", or "ru_locale" with Russian language, gets past this check. Any
            // other value returns, for example "ru_locale" on an English device.
            if (fetchPolicy != "all" &&
                (fetchPolicy != "ru_locale" || !isRussianLocale)
            ) {
                return
            }

            // One minute in debug builds, otherwise 60 × 60000 = 3,600,000 ms.
            val minInterval = (if (DebugFlags.isDebug) 1 else 60) * 60000L
            // abs() keeps a last-download time in the future from blocking downloads forever. The
            // time is saved before scheduling, so calls within the interval do not enqueue again,
            // even if the download fails.
            if (abs(TimeUtil.nowGmt() - GeneralSettings.ruConfigLastDownloadGmt) > minInterval && !isDownloadScheduled()) {
                GeneralSettings.ruConfigLastDownloadGmt = TimeUtil.nowGmt()
                scheduleDownload()
            }
        }
    }
}
