package appui

/**
 * A surprise of the menu: its id and the title shown.
 */
class SurpriseItem(val id: String, val title: String)
