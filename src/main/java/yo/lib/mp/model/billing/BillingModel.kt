/*
 * Holds the two purchase flags. The billing controller writes them through update, and listeners
 * learn of a change through onSubscriptionChange.
 */
package yo.lib.mp.model.billing

import rs.lib.mp.event.SimpleSignal
import yo.lib.mp.model.IBillingModel

/**
 * The user's purchases as the billing controller last found them in the store.
 */
class BillingModel : IBillingModel {
    override var isUnlimitedSubscribed = false
        private set
    override var isUnlockedForPeople = false
        private set
    override val onSubscriptionChange = SimpleSignal()

    fun update(isUnlimitedSubscribed: Boolean, isUnlockedForPeople: Boolean) {
        // Equal values are dropped, so calling update(true, false) twice in a row dispatches only
        // once.
        if (this.isUnlimitedSubscribed == isUnlimitedSubscribed && this.isUnlockedForPeople == isUnlockedForPeople) return
        this.isUnlimitedSubscribed = isUnlimitedSubscribed
        this.isUnlockedForPeople = isUnlockedForPeople
        onSubscriptionChange.dispatch()
    }
}
