package landscape

/**
 * The command that shows an imported landscape in a landscape profile.
 */
class LandscapeImport(val profile: String, val landscapeId: String) {
    var animated = true
}
