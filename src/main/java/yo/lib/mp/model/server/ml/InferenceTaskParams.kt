package yo.lib.mp.model.server.ml

/**
 * Names a sky-mask inference task on the server: the task and the uploaded file it works on.
 */
class InferenceTaskParams(val fileId: String, val taskId: Long) {
    /**
     * Shows both ids, e.g. "fileId=abc, taskId=7".
     */
    override fun toString() = "fileId=$fileId, taskId=$taskId"
}
