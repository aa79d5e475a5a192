/*
 * Keeps the app's license state: whether the user is unlimited, in a trial or eligible for a
 * discounted sale, plus estimates of the user's origin. updateUnlimited derives isUnlimited from
 * the edition and the billing model, and start also hooks it to subscription changes. Changes are
 * announced through onChange. readJson and writeJson persist the trial start and the local
 * discount. The sale getters combine the local discount with remote config values.
 */
package yo.lib.mp.model

import core.AppEnvironment
import core.DebugFlags
import locale.ErrorFactory
import time.TimeUtil
import rs.lib.mp.event.SimpleSignal
import rs.lib.mp.json.JsonUtil
import kotlinx.serialization.json.JsonElement
import yo.lib.mp.model.location.LocationInfoCache

class LicenseManager {
    @JvmField
    var onChange = SimpleSignal()

    /**
     * GMT start of the trial in ms. An undefined value, per TimeUtil, means no trial was started,
     * and resetTrialStart sets it to now.
     */
    var trialStartGmt: Long = 0
    
    /**
     * Only the free edition on one of the listed stores sells subscriptions.
     */
    val isSubscriptionPowered: Boolean
        get() = YoModel.edition == Edition.FREE && (YoModel.store === Store.PLAY_STORE || YoModel.store == Store.BETA || YoModel.store === Store.HUAWEI || YoModel.isRustore || YoModel.store == Store.APPBAZAR)

    val isTrial: Boolean
        get() {
            // A negative age means no trial start is recorded. Otherwise TRIAL_DAYS minus the age
            // must not be negative: age 7 gives 0 and is still a trial, while age 8 gives -1 and
            // is not.
            val trialAgeDays = findTrialAgeDays()
            if (trialAgeDays < 0) {
                return false
            }
            val trialEndsDays = TRIAL_DAYS - trialAgeDays
            return trialEndsDays >= 0
        }

    val limitedDaysCount: Int
        get() = -1

    val isFree: Boolean
        get() = !isUnlimited

    val isNoAdsPurchased: Boolean
        get() = isUnlimited

    val discountPercent: Int
        get() {
            // An active local discount wins over the remote config percent.
            val localDiscount = YoModel.licenseManager.localDiscount
            if (localDiscount.isActive()) return localDiscount.getValuePercent()
            return YoModel.remoteConfig.getDiscountPercent()
        }

    /**
     * Yearly discount SKU, from the local discount when it is active, otherwise from the remote config.
     */
    val yearDiscountId: String?
        get() {
            if (localDiscount.isActive()) {
                return localDiscount.yearDiscountId
            }
            return YoModel.remoteConfig.getString("sale_year_sku")
        }

    /**
     * True if user is eligible for a sale
     */
    val isSaleMode: Boolean
        get() {
            if (discountPercent <= 0) return false
            // A missing billing controller counts as an expired discount, which turns sale mode
            // off.
            val subscriptionDiscountExpired = !(YoModel.billingController?.isDiscountStillGranted ?: false)
            return !subscriptionDiscountExpired && !canUnlockForPeople && YoModel.isSaleAvailable
        }

    val discountSaleFeatureId: String?
        get() {
            if (!isSaleMode) return null
            val time = TimeUtil.nowLocal()
            // The id joins the current local year and month with '/', so it differs from one month
            // to the next.
            return "discountSale_" + TimeUtil.getYear(time) + "/" + TimeUtil.getMonth(
                time
            )
        }

    @JvmField
    var billingModel: IBillingModel? = null

    var isUnlimited: Boolean = false
    val localDiscount = LocalDiscount()

    /**
     * Needs a Russia or Belarus estimate, a non-debug build, the remote flag and a store outside
     * the excluded ones.
     */
    val canUnlockForPeople: Boolean
        get() = (this.isRussiaAccountEstimation || this.isBelarusAccountEstimation)
                && !DebugFlags.isDebug
                && YoModel.remoteConfig.getCanUnlockForRu()
                && YoModel.store !== Store.HUAWEI
                && !YoModel.isRustore
                && YoModel.store !== Store.APPBAZAR


    /**
     * Detects if user is coming from Russia by language and home location.
     */
    var isRussiaAccountEstimation: Boolean = false

    var isBelarusAccountEstimation: Boolean = false

    /**
     * Set as soon as updateUserOrigin runs, even when it returns before looking at the home
     * location.
     */
    var wasUserOriginDetected: Boolean = false

    fun readJson(element: JsonElement?) {
        localDiscount.readJson(element)
        trialStartGmt = TimeUtil.parseTime(JsonUtil.findString(element, "trialStartGmt"))
    }

    private fun findTrialAgeDays(): Long {
        if (TimeUtil.isUndefined(trialStartGmt)) {
            return -1
        }
        return TimeUtil.daysBetween(TimeUtil.nowGmt(), trialStartGmt)
    }


    fun allNativeLandscapesAllowed(): Boolean {
        val homeId = YoModel.locationManager.resolveHomeId()
        val homeInfo = LocationInfoCache.get(homeId)
        // The date is taken in the home location's own time zone, not the device's.
        return homeInfo.isNotableDate(TimeUtil.getLocalTime(homeInfo.timeZone), 4)
    }

    fun change() {
        onChange.dispatch()
    }


    fun resetTrialStart() {
        trialStartGmt = TimeUtil.nowGmt()
        change()
    }

    fun start() {
        // The listener keeps isUnlimited in step with later subscription changes, and the direct
        // call below sets the first value.
        billingModel?.onSubscriptionChange?.add({
            updateUnlimited()
        })
        updateUnlimited()
    }

    fun updateUnlimited() {
        var value: Boolean = YoModel.edition === Edition.UNLIMITED
        if (!value) {
            // Unless the edition is UNLIMITED, billingModel must be set before this runs, or it
            // throws.
            val billingModel = billingModel ?: throw IllegalStateException("Required value was null.")
            value = billingModel.isUnlimitedSubscribed || billingModel.isUnlockedForPeople
        }
        // Listeners are notified only when the value really changes.
        if (isUnlimited == value) return
        isUnlimited = value
        onChange.dispatch()
    }

    fun updateUserOrigin() {
        val language = ErrorFactory.getLanguage(ErrorFactory.getLocale())
        // First guess from language alone. It stays as the result when there is neither
        // geolocation nor a fixed home.
        this.isRussiaAccountEstimation = language == "ru"
        this.isBelarusAccountEstimation = language == "be"
        this.wasUserOriginDetected = true
        val locationManager = YoModel.locationManager
        if (!locationManager.isGeoLocationEnabled && !locationManager.isFixedHomeDefined) {
            return
        }

        val homeId = locationManager.resolveHomeId()
        val homeInfo = LocationInfoCache.getOrNull(homeId)
        if (homeInfo == null) {
            // Once a home is defined its info is required, and a missing cache entry is an error.
            error("homeInfo is null, homeId=${homeId}")
        }
        // The home country decides first. The device language counts only when the home info is
        // not marked emigrant.
        this.isRussiaAccountEstimation = homeInfo.isRussia() ||
                (language == "ru" && !homeInfo.isEmigrant())
        this.isBelarusAccountEstimation = homeInfo.isBelarus() ||
                (language == "be" && !homeInfo.isEmigrant())
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        AppEnvironment.threadController.checkThread()
        localDiscount.writeJson(map)
        JsonUtil.putString(map, "trialStartGmt", TimeUtil.formatTime(trialStartGmt))
    }

    fun discardTrial() {
        trialStartGmt = -1L
    }

    companion object {
        const val TRIAL_DAYS: Int = 7
        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT: Int = 3
    }
}
