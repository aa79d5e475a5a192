/*
 * Base view for a wait screen that shows the screen's active task's label above a progress bar and
 * keeps both in step with that task's signals. attach subscribes the progress and label listeners
 * to the active task and redraws, detach unsubscribes them, and changeTask moves them from the
 * previous task to the new one. Subclasses hook into these steps through onAttach, onDetach and
 * onTaskChanged. A second attach throws, while detach when not attached does nothing. The label
 * and bar are built in init from the stage's UI theme, so the screen must already have a stage.
 */
package waitscreen

import core.Logger
import rs.lib.mp.pixi.Container
import i18n.translate
import kotlin.math.floor
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import text.LabelIcon
import text.LabelIconFactory
import ui.ProgressBar

abstract class TaskProgressView(@JvmField protected var screen: WaitScreen) : Container() {
    private var attached: Boolean = false
    val progressSignal = Signal<Any?>()
    private var active = true
    protected val progressBar: ProgressBar
    protected val labelView: LabelIcon
    private var defaultLabel: String = translate("Please wait...")

    fun attach() {
        if (attached) {
            throw IllegalStateException("Already attached")
        }
        onAttach()
        attached = true
        val task = this.screen.activeTask()
        if (task != null) {
            task.onProgressSignal.add(this.progressListener)
            task.onLabelChangeSignal.add(labelListener)
        }
        // updateLabelText throws when the screen has no active task, so attach needs one even
        // though the subscription above tolerates null.
        updateLabelText()
        updateProgress()
        invalidate()
    }

    private val progressListener = EventListener<Event> { e -> updateProgress() }

    private val labelListener = EventListener<TaskEvent> { e ->
        updateLabelText()
        layoutLabel()
    }

    fun detach() {
        if (!attached) return
        attached = false
        onDetach()
        val task = this.screen.activeTask()
        if (task != null) {
            task.onProgressSignal.remove(progressListener)
            task.onLabelChangeSignal.remove(labelListener)
        }
    }

    protected open fun onDetach() {
    }

    protected open fun onAttach() {
    }

    protected open fun onTaskChanged(task: Task?, previousTask: Task?) {
    }

    val isAttached: Boolean
        get() = attached

    val isActive: Boolean
        get() = this.active

    fun changeTask(task: Task?, previousTask: Task?) {
        // The progress and label listeners move to the new task.
        previousTask?.onProgressSignal?.remove(this.progressListener)
        task?.onProgressSignal?.add(this.progressListener)
        previousTask?.onLabelChangeSignal?.remove(labelListener)
        task?.onLabelChangeSignal?.add(labelListener)
        // Only the progress is refreshed here; the label keeps its old text until the new task
        // signals a label change.
        updateProgress()
        invalidate()
        onTaskChanged(task, previousTask)
    }

    fun setDefaultLabel(value: String) {
        this.defaultLabel = value
    }

    private fun layoutLabel() {
        val scale = checkNotNull(stage?.getUiManager()?.dpScale())
        val labelX = floor(this.width / 2 - this.labelView.width / 2)
        // Centres the label and puts its bottom 8 dp above the bar: width 300, label 100 by 20,
        // scale 2, bar y 200 gives x 100 and y floor(200 - 16 - 20) = 164; checkNotNull throws
        // when the view has no stage.
        val labelY = floor((progressBar.y - 8 * scale) - this.labelView.height)
        this.labelView.x = labelX
        this.labelView.y = labelY
    }

    private fun updateLabelText() {
        val task = screen.activeTask() ?: throw IllegalStateException("Required value was null.")
        val label = task.label
        this.labelView.setText(label ?: this.defaultLabel)
    }

    private fun updateProgress() {
        val task: Task? = this.screen.activeTask()
        // The bar is hidden with no task or zero totalUnits, which also keeps the division below
        // from dividing by zero.
        val visible = task != null && task.totalUnits != 0
        this.progressBar.isVisible = visible
        if (!visible) return
        if (task == null) {
            throw IllegalStateException("Required value was null.")
        }
        var units = task.units
        // Overshoot is clamped and logged: 12 of 10 units shows 100; totalUnits of -1 skips the
        // clamp.
        if (units > task.totalUnits && task.totalUnits != -1) {
            Logger.info("units > totalUnits, units=$units, totalUnits=${task.totalUnits}, task=$task")
            units = task.totalUnits
        }
        val progress = units.toFloat() / task.totalUnits.toFloat()
        // The bar takes a percentage, so 3 of 4 units sets 75.
        this.progressBar.setProgress(progress * 100f)
    }

    init {
        val theme = screen.requireStage().getUiManager().theme()

        this.labelView = LabelIconFactory.createIcon(theme.fontStyle())
        this.labelView.alpha = 0.7f
        this.addChild(this.labelView)

        this.progressBar = ProgressBar()
        this.progressBar.setColor(0x498CC9)
        this.progressBar.setBackgroundColor(0x1F5D94)
        this.progressBar.setCornerRadius(0f)
        this.addChild(this.progressBar)

        this.isInteractive = true
    }
}
