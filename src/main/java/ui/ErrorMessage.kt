package ui

/**
 * An error to show to the user; a long one stays on the screen for longer.
 */
class ErrorMessage(val text: String?, val isLong: Boolean)
