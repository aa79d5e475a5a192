package yo.lib.mp.model.landscape

/**
 * What the app knows of one landscape: its id and its manifest.
 */
class LandscapeInfo(val id: String) {
    var manifest = LandscapeManifest()
}
