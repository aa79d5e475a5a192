package yo.lib.mp.model.landscape

/**
 * What the app knows of one view of a landscape: its manifest.
 */
class LandscapeViewInfo(val manifest: LandscapeViewManifest)
