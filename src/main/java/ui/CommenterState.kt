package ui

/**
 * What happened to the row at [position]: it [changed], or it was [removed] from the list.
 */
class CommenterState(val position: Int, val changed: Boolean, val removed: Boolean)
