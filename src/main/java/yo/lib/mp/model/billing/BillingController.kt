package yo.lib.mp.model.billing

import g6.BillingService
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig

/**
 * Reads the user's purchases from the store's billing service into the model's billing model, at
 * start and whenever the service reports a change.
 */
class BillingController(val service: BillingService) {
    /** True while the store still offers the user the subscription discount. */
    val isDiscountStillGranted: Boolean
        get() = service.isDiscountAvailable()

    fun start() {
        service.onPurchasesChange.add(::update)
        // Read at once, so the model holds the purchases before any change is reported.
        update()
    }

    private fun update() {
        val purchases = service.queryPurchases()
        val config = YoModel.remoteConfig
        // SKUs missing from the remote config are dropped; the local discount's year SKU counts
        // only while that discount is active.
        val skus = listOf(YoRemoteConfig.MONTH_SKU, YoRemoteConfig.YEAR_SKU, YoRemoteConfig.SALE_YEAR_SKU)
            .mapNotNull { config.getString(it) } + YoModel.licenseManager.localDiscount.let { if (it.isActive()) listOf(it.yearDiscountId) else emptyList() }
        // Owning any SKU in the list means unlimited; the unlock has its own SKU.
        YoModel.billingModel.update(purchases.any { it in skus }, purchases.contains(UNLOCK_FOR_PEOPLE_SKU))
    }

    companion object {
        /** The free unlock granted to the people of the countries named by the remote config. */
        const val UNLOCK_FOR_PEOPLE_SKU = "unlock_for_people"
    }
}
