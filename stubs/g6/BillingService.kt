package g6

import rs.lib.mp.event.SimpleSignal

/**
 * Stand-in for the store's billing client. It answers that nothing is bought; only [purchase],
 * called by a test, adds a purchase.
 */
class BillingService {
    private val purchases = ArrayList<String>()
    val onPurchasesChange = SimpleSignal()

    /** Whether the store still offers this user the subscription discount. */
    var isDiscountOffered = true

    fun queryPurchases(): List<String> = synchronized(purchases) { purchases.toList() }

    fun isDiscountAvailable(): Boolean = isDiscountOffered

    fun purchase(sku: String) {
        synchronized(purchases) { purchases.add(sku) }
        onPurchasesChange.dispatch()
    }
}
