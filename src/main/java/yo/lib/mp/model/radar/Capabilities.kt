package yo.lib.mp.model.radar

/**
 * The radar server's capabilities and when they were received.
 */
class Capabilities(val data: CapabilitiesData, val timestamp: Long)
