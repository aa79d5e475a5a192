package yo.lib.mp.model

import rs.lib.mp.event.SimpleSignal

/**
 * What the licence needs to know of the user's purchases.
 */
interface IBillingModel {
    val isUnlimitedSubscribed: Boolean
    val isUnlockedForPeople: Boolean
    /** Dispatched when either value above changes. */
    val onSubscriptionChange: SimpleSignal
}
