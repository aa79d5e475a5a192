package yo.lib.mp.model

/**
 * Stand-in for the ads service: the app shows no ads here.
 */
class YoAdvertising {
    /** The user's consent to personalised ads; none is asked for here. */
    val consentController = ConsentController()

    class ConsentController
}
