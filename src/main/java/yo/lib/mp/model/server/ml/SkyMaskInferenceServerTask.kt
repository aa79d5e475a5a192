/*
 * Runs a server-side sky-mask inference as a composite task that ends with the mask bytes in
 * maskByteArray or with an error. It either uploads the photo bytes first or starts from known
 * task parameters. An upload answer that holds an image finishes the work at once. A JSON status
 * answer instead starts a wait for the estimated processing time, then a download from the
 * task/file URL. Each further status answer repeats the wait and the download until a retry limit
 * is reached. When the task finishes and the remote ids are known, a separate "done" request is
 * sent to the server.
 */
package yo.lib.mp.model.server.ml

import analytics.Analytics
import core.AppEnvironment
import core.Logger
import i18n.translate
import kotlinx.serialization.json.JsonElement
import net.CoroutineTask
import net.DownloadTask
import net.HttpTaskFactory
import net.MultipartFormUploadTask
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DebugDelayTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.server.YoServer

class SkyMaskInferenceServerTask() : CompositeTask() {
    /**
     * Set only by the photo constructor; when it is non-null, doInit takes the upload path.
     */
    private var photoBytes: ByteArray? = null
    /**
     * Counts JSON status answers from the mask download; handleTaskStatus gives up once this
     * passes its limit.
     */
    private var maskDownloadWaitResponseCount = 0

    /**
     * Latest status from the server. submitDownloadMaskTask reads its taskParams to build the URL,
     * so it must be set before that call.
     */
    var inferenceTaskStatus: SkyMaskInferenceTaskStatus? = null
        private set
    private var waitTask: Task? = null
    private var downloadTask: DownloadTask? = null
    var maskByteArray: ByteArray? = null
        private set
    /**
     * When true, the upload URL gets the extra queued=1 query flag.
     */
    private var testDelayOneTime = false
    /**
     * Each non-zero unit makes exactly one mask download fail on purpose in
     * submitDownloadMaskTask.
     */
    private var testMaskDownloadErrorCounter = 0
    /**
     * Set in doInit and read in doFinish to log the total duration.
     */
    private var taskStarTime = 0L
    private var taskParams: InferenceTaskParams? = null
    /**
     * Taken from the X-Task-ID upload response header; together with remoteFileId it enables the
     * done request in doFinish.
     */
    var remoteTaskId: String? = null

    var remoteFileId: String? = null

    /**
     * Photo path: doInit uploads these bytes before anything else.
     */
    constructor(photoBytes: ByteArray) : this() {
        this.photoBytes = photoBytes
        this.taskParams = null
        this.name = "SkyMaskInferenceServerTask"
    }

    /**
     * Resume path: doInit skips the upload and downloads the mask for these params straight away.
     */
    constructor(taskParams: InferenceTaskParams) : this() {
        this.photoBytes = null
        this.taskParams = taskParams
    }

    /**
     * Turns a download body into a DownloadMaskResult by content type: an image becomes mask
     * bytes, JSON becomes a parsed status, and anything else throws. A missing content type or
     * missing headers also throw through checkNotNull. JSON that does not parse into a status
     * leaves result null, which handleDownloadMaskResult treats as a download error.
     */
    private class MaskDownloadProcessor(val task: DownloadTask): CoroutineTask() {
        var result: DownloadMaskResult? = null

        override fun process(data: ByteArray) {
            val contentType = checkNotNull(task.contentType)
            val headers = checkNotNull(task.responseHeaders)
            when {
                contentType.contains("image") -> {
                    // The server-reported inference time is logged only when the header is present
                    // and parses as a Long.
                    headers["X-Task-Processing-Time"]?.toLongOrNull()?.let {
                        InferenceAnalytics.logInferenceExecutionTime("inference", it)
                    }
                    result = DownloadMaskResult().also {
                        it.maskBytes = data
                    }
                }
                contentType.contains("json") -> {
                    val json = JsonUtil.parse(data.decodeToString())
                    val taskStatus = SkyMaskInferenceTaskStatus.parseJson(json)
                    if (taskStatus == null) {
                        InferenceAnalytics.logServerInferenceError("downloadMaskJsonParse")
                        return
                    }
                    result = DownloadMaskResult().also {
                        it.taskStatus = taskStatus
                    }
                }
                else -> throw IllegalStateException("Unexpected data type: $contentType")
            }
        }


    }


    /**
     * Builds .../q_sky_mask/{taskId}/{fileId}/done?cid=... and sends it with an empty body;
     * doFinish calls this only when both ids are non-null.
     */
    private fun createDoneTask(): Task {
        val taskId = remoteTaskId
        val fileId = remoteFileId
        val url = YoServer.mlUrlScheme +
                "ml." + YoModel.rootDomain + "/q_sky_mask/" +
                taskId +
                "/" + fileId +
                "/done?" +
                "cid=" + YoServer.clientId
        return HttpTaskFactory.createRequestTask(url, "")
    }

    /**
     * Handles a successful download. A null result fails, a status means the mask is not ready yet
     * and leads to another wait, and mask bytes are stored so the composite can finish normally. A
     * result holding neither also fails.
     */
    private fun handleDownloadMaskResult(result: DownloadMaskResult?) {
        Logger.debug("SkyMaskInferenceServerTask", "handleDownloadMaskResult: ${result}")
        if (result == null) {
            errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }

        val taskStatus = result.taskStatus
        if (taskStatus != null) {
            // Incremented before handleTaskStatus so the limit check already counts this answer.
            maskDownloadWaitResponseCount += 1
            handleTaskStatus(taskStatus)
            return
        }
        val maskBytes = result.maskBytes
        if (maskBytes != null) {
            maskByteArray = maskBytes
            Analytics.logEvent("server_sky_inference_success", null)
            return
        }
        errorFinishThreadSafe(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
    }

    /**
     * Calls errorFinish directly, so checkThread first checks that it runs on the controller
     * thread. A "failed" status ends the task with ID_INFERENCE_ERROR and the server's error code.
     */
    private fun handleTaskStatus(inferenceTaskStatus: SkyMaskInferenceTaskStatus) {
        AppEnvironment.threadController.checkThread()
        Logger.debug("SkyMaskInferenceServerTask", "handleTaskStatus: status=${inferenceTaskStatus}, requestCount=${maskDownloadWaitResponseCount}")
        val status = inferenceTaskStatus.status
        if (status == "failed") {
            errorFinish(RsError(ID_INFERENCE_ERROR, inferenceTaskStatus.errorCode, null))
            return
        }
        val maxMaskDownloadAttempts = 5
        // The check is strictly greater than, so status answers 1 to 5 each schedule a new wait
        // and download, and the sixth ends the task with ID_MASK_DOWNLOAD_ERROR.
        if (maskDownloadWaitResponseCount > maxMaskDownloadAttempts) {
            InferenceAnalytics.logServerInferenceError("coupons_${maxMaskDownloadAttempts}")
            errorFinish(RsError(ID_MASK_DOWNLOAD_ERROR, null, null))
            return
        }

        // Stored so that the next download URL uses the task params from this answer.
        this.inferenceTaskStatus = inferenceTaskStatus
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(inferenceTaskStatus.processingTime)
        submitWaitTask(inferenceTaskStatus.processingTime)
    }

    /**
     * Routes the upload's answer the same way as a download answer. Mask bytes end the work here,
     * and a status is stored before the "failed" check so its params are available later.
     */
    private fun handleUploadPhotoResult(result: DownloadMaskResult) {
        Logger.debug("SkyMaskInferenceServerTask", "handleUploadPhotoResult: ${result}")
        val maskBytes = result.maskBytes
        if (maskBytes != null) {
            maskByteArray = maskBytes
            Analytics.logEvent("server_sky_inference_success", null)
            return
        }
        // A cancelled task must not schedule a wait and a download after it.
        if (isCancelled) {
            return
        }
        val taskStatus = result.taskStatus
        if (taskStatus == null) {
            return
        }
        this.inferenceTaskStatus = taskStatus
        if (taskStatus.status == "failed") {
            errorFinishThreadSafe(RsError(ID_INFERENCE_ERROR, taskStatus.errorCode, null))
            return
        }
        InferenceAnalytics.logServerInferenceWaitTimeInMillis(taskStatus.processingTime)
        submitWaitTask(taskStatus.processingTime)
    }

    /**
     * Forwards the upload's own error as the error of this composite task.
     */
    private fun onUploadPhotoError(uploadTask: MultipartFormUploadTask) {
        val error = checkNotNull(uploadTask.error)
        Logger.debug("SkyMaskInferenceServerTask", "onUploadPhotoError(), error...\n" + error)
        errorFinishThreadSafe(error)
    }

    private fun onWaitTaskFinish() {
        Logger.debug("SkyMaskInferenceServerTask", "onWaitTaskFinish")
        // The wait can end after cancellation; no download is started in that case.
        if (isCancelled) {
            return
        }
        submitDownloadMaskTask()
    }

    private fun submitDownloadMaskTask() {
        Logger.debug("SkyMaskInferenceServerTask", "submitDownloadMaskTask")
        // Throws if no status has been stored yet; both doInit and the status handlers set one
        // before this call.
        val taskParams = checkNotNull(this.inferenceTaskStatus?.taskParams)
        var url = YoServer.mlUrlScheme + "ml." + YoModel.rootDomain + "/q_sky_mask"
        url += "/" + taskParams.taskId
        url += "/" + taskParams.fileId
        val downloadTask = HttpTaskFactory.createDownloadTask(url)
        downloadTask.userCanRetryAfterError = true

        val downloadProcessor = MaskDownloadProcessor(downloadTask)
        downloadTask.setProcessor(downloadProcessor)
        // Logs analytics for each download error. The finish callback removes this listener, so it
        // applies only to this download.
        downloadTask.onErrorSignal.add(::onDownloadError)
        // Only a successful download is parsed; a failed download is not handled in this callback.
        downloadTask.onFinishCallbackFun = {
            downloadTask.onErrorSignal.remove(::onDownloadError)
            if (downloadTask.isSuccess()) {
                handleDownloadMaskResult(downloadProcessor.result)
            }
        }

        this.downloadTask = downloadTask
        add(downloadTask)

        // The download is added as a child first and then failed at once, so the test drives the
        // real error path.
        if (testMaskDownloadErrorCounter != 0) {
            Logger.info("Test finish download task with error")
            testMaskDownloadErrorCounter -= 1
            downloadTask.errorFinish(RsError("error", "Test error"))
        }
    }

    private fun onDownloadError(e: Event) {
        InferenceAnalytics.logServerInferenceError("downloadMask")
    }

    /**
     * Posts the photo as a multipart JPEG part together with the k_blur and s_blur flags, to a URL
     * tagged with the client id.
     */
    private fun submitUploadPhotoTask() {
        Logger.debug("SkyMaskInferenceServerTask", "submitUploadPhotoTask:")
        Analytics.logEvent("server_sky_inference_upload", null)
        var url = YoServer.mlUrlScheme + "ml." + YoModel.rootDomain + "/q_sky_mask"
        url += "?cid=" + YoServer.clientId
        if (testDelayOneTime) {
            url += "&queued=1"
        }
        val uploadTask = HttpTaskFactory.createUploadTask(url)
        uploadTask.userCanRetryAfterError = true
        val map = uploadTask.formParts
        map.put("k_blur", "1")
        map.put("s_blur", "1")
        val photoBytes = checkNotNull(this.photoBytes)
        map.put("file", MultipartFormUploadTask.FilePart("photo.jpg", "image/jpeg", photoBytes))

        fun onUploadError(e: Event) {
            Logger.info("UploadError, error...\n" + uploadTask.error)
        }

        uploadTask.onErrorSignal.add(::onUploadError)

        uploadTask.onFinishCallbackFun = setOnFinishCallbackFun@{
            InferenceAnalytics.logInferenceExecutionTime("photo upload",
                AppEnvironment.currentTimeMs() - uploadTask.startMs)
            uploadTask.onErrorSignal.remove(::onUploadError)
            if (uploadTask.isCancelled) {
                return@setOnFinishCallbackFun
            }
            // The ids are read before the body is checked, so doFinish can still send the done
            // request when the answer is an error.
            remoteTaskId = uploadTask.responseHeaders?.get(KEY_HEADER_TASK_ID)
            remoteFileId = uploadTask.responseHeaders?.get(KEY_HEADER_FILE_ID)

            val data = uploadTask.responseData
            // A missing body means the upload failed, and checkNotNull asserts that an error was
            // recorded.
            if (data == null) {
                checkNotNull(uploadTask.error)
                onUploadPhotoError(uploadTask); return@setOnFinishCallbackFun
            }
            val type = uploadTask.contentType
            val result = when {
                // An image answer means the server returned the mask synchronously, so the upload
                // time is also logged as the mask download time.
                type != null && type.contains("image") -> {
                    InferenceAnalytics.logInferenceExecutionTime(
                        "mask download",
                        AppEnvironment.currentTimeMs() - uploadTask.startMs
                    )
                    uploadTask.responseHeaders?.get("X-Task-Processing-Time")
                        ?.let { it.toLongOrNull() }
                        ?.let { InferenceAnalytics.logInferenceExecutionTime("inference", it) }
                    DownloadMaskResult().also { it.maskBytes = data }
                }

                type != null && type.contains("json") -> {
                    val json: JsonElement = JsonUtil.parse(data.decodeToString())
                    val taskStatus =
                        SkyMaskInferenceTaskStatus.parseJson(json) ?: run {
                            InferenceAnalytics.logServerInferenceError("photoUploadJsonParse")
                            errorFinish(RsError("error", translate("Error")))
                            return@setOnFinishCallbackFun
                        }
                    DownloadMaskResult().also { it.taskStatus = taskStatus }
                }
                else -> throw IllegalStateException("Unexpected response type=${type}")
            }
            handleUploadPhotoResult(result)
        }
        add(uploadTask)
    }

    private fun submitWaitTask(processingTimeMS: Long) {
        Logger.debug("SkyMaskInferenceServerTask", "submitWaitTask: ${processingTimeMS} (${processingTimeMS / 1000L} sec)")
        InferenceAnalytics.logInferenceExecutionTime("wait", processingTimeMS)
        // Wait for the estimated processing time, at most one minute
        val task = DebugDelayTask(processingTimeMS.coerceAtMost(60000L))
        // addOnce makes the listener fire for this single wait and then drop away.
        task.onFinishSignal.addOnce { onWaitTaskFinish() }
        this.waitTask = task
        add(task)
    }

    /**
     * The total time is measured from doInit. The done request is started on its own and not added
     * as a child, so its outcome does not affect this task.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        val totalDuration = AppEnvironment.currentTimeMs() - taskStarTime
        InferenceAnalytics.logInferenceExecutionTime("total", totalDuration)

        if (remoteTaskId != null && remoteFileId != null) {
            createDoneTask().start()
        }
    }

    /**
     * Photo bytes take precedence over params. In the params path, a synthetic status with a 1 ms
     * time and no status or error code only carries the params into submitDownloadMaskTask, with
     * no wait first.
     */
    override fun doInit() {
        taskStarTime = AppEnvironment.currentTimeMs()
        if (photoBytes != null) {
            submitUploadPhotoTask()
            return
        }
        if (taskParams == null) {
            throw Error("Not implemented")
        }
        inferenceTaskStatus = SkyMaskInferenceTaskStatus(1L,
            checkNotNull(taskParams), null, null)
        submitDownloadMaskTask()
    }

    companion object {
        /**
         * Response header names that carry the remote task and file ids after an upload.
         */
        const val KEY_HEADER_TASK_ID = "X-Task-ID"
        const val KEY_HEADER_FILE_ID = "X-File-ID"
        /**
         * Error ids: an inference error carries the server's error code, while download failures
         * and the retry limit use the mask download id.
         */
        const val ID_INFERENCE_ERROR = "inferenceError"
        const val ID_MASK_DOWNLOAD_ERROR = "maskDownloadError"
    }
}
