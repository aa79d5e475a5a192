package yo.lib.mp.model.landscape

/**
 * A landscape's description, read from its landscape file.
 */
class LandscapeManifest {
    var defaultView = LandscapeViewManifest()
}
