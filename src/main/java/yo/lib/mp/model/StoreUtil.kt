package yo.lib.mp.model

import core.AppContext

/**
 * Links to the app's page in the store it came from.
 */
object StoreUtil {
    /** The store page where the user rates the app. */
    @JvmStatic
    fun getProductRatePageUrl(): String {
        val id = AppContext.getContext().packageName
        // Each listed store opens its own scheme; every other store uses the market scheme.
        return when (YoModel.store) {
            Store.HUAWEI -> "appmarket://details?id=$id"
            Store.AMAZON -> "amzn://apps/android?p=$id"
            Store.RUSTORE, Store.RUSTORE_TV -> "rustore://apps.rustore.ru/app/$id"
            else -> "market://details?id=$id"
        }
    }
}
