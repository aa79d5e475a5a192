package yo.lib.mp.model.radar

/**
 * What a capabilities load found: the token, and the capabilities once asked for.
 */
class CapabilitiesLoadTaskResult(val authenticationData: AuthenticationData?, var capabilities: Capabilities?)
