package yo.lib.mp.model.options

/**
 * Options node "ui": The look of the app's screens.
 */
object UiOptions : OptionsNode("ui")
