package yo.lib.mp.model.ui

/**
 * What the landscape organizer closes with: the landscape chosen, if any.
 */
class LandscapeOrganizerResult(val landscapeId: String?) {
    /** A landscape was edited in the organizer. */
    var isLandscapeModified = false

    /** The organizer's lists are out of date, e.g. after landscapes were removed. */
    var isInvalidated = false
}
