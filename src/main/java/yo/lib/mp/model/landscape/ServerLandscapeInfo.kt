package yo.lib.mp.model.landscape

/**
 * What the landscape server says of a landscape.
 */
class ServerLandscapeInfo {
    /** Only the unlimited licence opens a premium landscape. */
    var premium = false
}
