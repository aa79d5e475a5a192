package yo.lib.mp.model.server.ml

/**
 * One answer of the inference server: the mask, or the status of a task that is not done yet.
 */
class DownloadMaskResult {
    var maskBytes: ByteArray? = null
    var taskStatus: SkyMaskInferenceTaskStatus? = null

    /**
     * Shows the mask's size, not its bytes, and null when there is no mask.
     */
    override fun toString() = "mask=${maskBytes?.size} bytes, status=$taskStatus"
}
