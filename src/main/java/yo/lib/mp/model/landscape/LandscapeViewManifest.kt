package yo.lib.mp.model.landscape

/**
 * One view of a landscape; a photo view may be rotated by 0, 90, 180 or 270 degrees.
 */
class LandscapeViewManifest {
    var rotation = 0
}
