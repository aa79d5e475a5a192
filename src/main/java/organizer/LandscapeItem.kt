package organizer

import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** A landscape in the organizer's lists, in its category. */
class LandscapeItem(val landscapeId: String, val categoryId: String = "") {
    /** The landscape's name, as its manifest gives it, else its id. */
    val name: String
        get() = LandscapeInfoCollection.getOrNull(landscapeId)?.manifest?.name ?: landscapeId
}
