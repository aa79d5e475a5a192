// Stand-in for the GL UI toolkit's progress bar: it keeps its colours and progress, drawing nothing.
package ui

import rs.lib.mp.pixi.Container

class ProgressBar : Container() {
    var color = 0
        private set
    var backgroundColor = 0
        private set
    var cornerRadius = 0f
        private set

    /** Percent, 0 to 100. */
    var progress = 0f
        private set

    fun setColor(value: Int) {
        color = value
    }

    fun setBackgroundColor(value: Int) {
        backgroundColor = value
    }

    fun setCornerRadius(value: Float) {
        cornerRadius = value
    }

    fun setProgress(value: Float) {
        progress = value
    }
}
