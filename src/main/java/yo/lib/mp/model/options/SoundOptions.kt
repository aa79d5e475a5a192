package yo.lib.mp.model.options

/**
 * Options node "sound": The sound of the landscapes.
 */
object SoundOptions : OptionsNode("sound")
