package yo.lib.mp.model

/**
 * Stand-in for the ads service: the app shows no ads here.
 */
class YoAdvertising
