/*
 * Holds a locally granted yearly discount: its SKU id and the GMT moment it expires, persisted
 * under a "localDiscount" child object. isActive compares the expiry with now. The percent comes
 * from the companion lookup, which knows one id.
 */
package yo.lib.mp.model

import core.AppEnvironment
import kotlinx.serialization.json.JsonElement
import time.TimeUtil
import rs.lib.mp.json.JsonUtil

/**
 * Local discount model.
 */
class LocalDiscount {
    /**
     * Set only by readJson, so reading it before that throws.
     */
    lateinit var yearDiscountId: String
    var expirationGmt: Long = 0

    /**
     * Discount percent.
     */
    fun getValuePercent(): Int {
        // Throws for any id the companion lookup does not know.
        if (findDiscountPercent(yearDiscountId) != 0) {
            return 40
        }
        throw IllegalStateException("Unexpected id=" + yearDiscountId)
    }

    fun isActive(): Boolean {
        return !TimeUtil.isUndefined(expirationGmt) && expirationGmt > TimeUtil.nowGmt()
    }

    fun initWithDurationDays(durationDays: Long) {
        val localTimeZone = TimeUtil.getLocalTimeZone()
        // The expiry is local midnight durationDays+1 days after today's start, converted to GMT.
        // With 2, a discount started at any time today lasts until the start of the third day
        // ahead.
        expirationGmt = TimeUtil.localToGmt(
            TimeUtil.getDayStart(TimeUtil.nowLocal()) + (durationDays + 1) * 86400000L,
            localTimeZone
        )
    }

    fun readJson(json: JsonElement?) {
        val jsonObject = JsonUtil.findObject(json, "localDiscount") ?: return
        yearDiscountId = checkNotNull(JsonUtil.findString(jsonObject, "id"))
        expirationGmt = TimeUtil.parseTime(JsonUtil.findString(jsonObject, "expirationGmt"))
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        AppEnvironment.threadController.checkThread()
        // Nothing is written while no expiry is set.
        if (TimeUtil.isUndefined(expirationGmt)) return
        val json = JsonUtil.obtainChildMap(parent, "localDiscount")
        JsonUtil.putString(json, "id", yearDiscountId)
        JsonUtil.putString(json, "expirationGmt", TimeUtil.formatTime(expirationGmt))
    }

    companion object {
        fun isDiscountKnown(yearDiscountId: String?): Boolean {
            return findDiscountPercent(yearDiscountId) != 0
        }

        fun findDiscountPercent(yearDiscountId: String?): Int {
            if (yearDiscountId == "yearly_40_off") {
                return 40
            }
            return 0
        }
    }
}
