/*
 * Gets a sky mask for a photo by sending the photo's bytes to a server inference task, and reports
 * the wizard outcome through a callback. Call beforeOpenView first to set the photo and callback,
 * then call attach, which starts inference only when no mask was supplied. Task errors are stored
 * and start an AutoRepeater that calls retry. On finish the listeners are removed, the repeater is
 * stopped, and the mask bytes or null are stored. Done, goBack and onSkip each call the callback
 * and then finish, which sets isFinished and fires onFinish.
 */
package yo.lib.mp.window.edit

import core.AutoRepeater
import core.Logger
import image.ImageData
import locale.ErrorFactory
import rs.lib.mp.event.ErrorState
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.ViewModel
import wizard.WizardResult
import yo.lib.mp.model.server.ml.SkyMaskInferenceServerTask

@Suppress("MemberVisibilityCanBePrivate", "unused")
open class SkyCutoutViewModel: ViewModel() {
    lateinit var landscapeId: String
    lateinit var photo: ImageData
        private set
    /**
     * Set only in beforeOpenView, so reading callback before that call throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var _callback: (WizardResult.Code, ImageData?) -> Unit

    var currentMask: ImageData? = null
    val originalPhotoImageId = "paris"
    val resultMp4VideoName = "paris_scroll"
    var onChange: (() -> Unit)? = null
    var onFinish: (() -> Unit)? = null
    var isFinished = false
    var autoRepeater: AutoRepeater? = null
    var inferenceTask: SkyMaskInferenceServerTask? = null
    val onInferenceTaskStart = Signal<Task>()
    var lastTaskEvent: TaskEvent? = null
    var lastTaskError = ErrorState<Any?>(null)

    val callback: (WizardResult.Code, ImageData?) -> Unit
        get() = _callback

    private fun asyncLoadPhotoMask() {
        Logger.info("AuthorLandscape.Wizard", "asyncLoadPhotoMask")
        // Clears the previous attempt's error state so that observers do not see a stale error
        // while the new task runs.
        lastTaskEvent = null
        lastTaskError.set(null)
        // Cancels any earlier repeater before replacing it, so that an old instance cannot keep
        // triggering retry.
        autoRepeater?.cancel()
        autoRepeater = AutoRepeater { retry() }

        val task = SkyMaskInferenceServerTask(photo.bytes)
        inferenceTask = task
        // Forwarded once per task, so observers get the task that is actually running.
        task.onStartSignal.addOnce { onInferenceTaskStart.dispatch(task) }
        task.onErrorSignal.add(this::onInferenceTaskError)
        task.onFinishSignal.add(this::onInferenceTaskFinish)
        task.start()
    }

    private fun onInferenceTaskError(e: Event?) {
        val event = e as TaskEvent
        event.markHandled()
        lastTaskEvent = event
        lastTaskError.set(event.taskTarget.error)
        // The repeater later calls retry, which relies on lastTaskEvent being set just above.
        autoRepeater?.start()
    }
    
    private fun onInferenceTaskFinish(e: Event?) {
        val task = (e as TaskEvent).taskTarget as SkyMaskInferenceServerTask
        Logger.info("AuthorLandscape.Wizard", "onInferenceTaskFinish: ok=${task.isSuccess()}")
        lastTaskError.set(null)
        task.onErrorSignal.remove(this::onInferenceTaskError)
        task.onFinishSignal.remove(this::onInferenceTaskFinish)
        inferenceTask = null
        autoRepeater?.stop()
        // When the task produced no mask bytes, currentMask becomes null; a mask that exists is
        // wrapped with width and height set to -1.
        task.maskByteArray?.let {
            currentMask = ImageData(it, -1, -1)
        } ?: let {
            currentMask = null
        }
    }

    fun attach() {
        // A mask passed to beforeOpenView skips inference, so reopening the step keeps the earlier
        // result.
        if (currentMask == null) {
            asyncLoadPhotoMask()
        }
    }

    open fun beforeOpenView(landscapeId: String, photo: ImageData, currentMask: ImageData?, callback: (WizardResult.Code, ImageData?) -> Unit) {
        this.landscapeId = landscapeId
        this.photo = photo
        this.currentMask = currentMask
        _callback = callback
    }

    fun detach() {
        // Cancels the running task but leaves inferenceTask set and the repeater untouched.
        inferenceTask?.cancel()
    }

    fun done() {
        Logger.info("AuthorLandscape.Wizard", "done(), mask=${currentMask}")
        callback(WizardResult.Code.DONE, currentMask)
        finish()
    }

    protected open fun finish() {
        isFinished = true
        Logger.info("AuthorLandscape.Wizard", "finish()")

        onFinish?.let { it() }
    }

    override fun onDispose() {

    }

    val disclaimer: String
        get() {
            return ErrorFactory.localize("Your photo will be sent to YoWindow server to detect the sky.") + " " + ErrorFactory.localize("The photo will NOT be kept on the server.")
        }

    val header: String
        get() {
            return ErrorFactory.localize("Do you want the sky to reflect the weather?")
        }

    val message: String
        get() {
            return ErrorFactory.localize("YoWindow will cut out the sky from the picture to display the actual weather instead")
        }

    val title: String
        get() {
            return ErrorFactory.localize("New landscape") + " - " + ErrorFactory.localize("Sky")
        }

    val waitMessage: String
        get() {
            return ErrorFactory.localize("Detecting the sky on the image") + "..."
        }

    fun goBack() {
        Logger.info("AuthorLandscape.Wizard", "goBack()")
        callback(WizardResult.Code.BACK, null)
        finish()
    }

    fun onSkip() {
        Logger.info("AuthorLandscape.Wizard", "onSkip()")
        // Reports DONE like done(), but with a null mask, so the caller proceeds without a sky
        // cutout.
        callback(WizardResult.Code.DONE, null)
        finish()
    }

    /**
     * Retries the task of the last error event.
     */
    fun retry() {
        // Throws IllegalStateException if no error has been recorded since the last
        // asyncLoadPhotoMask reset. If the event has no retryCallback, nothing happens.
        checkNotNull(lastTaskEvent).retryCallback?.onRetry(true, true)
    }

    companion object {
        const val MAX_INFERENCE_PHOTO_WIDTH = 1920
    }
}
