package yo.lib.mp.model

import core.AppEnvironment
import kotlinx.serialization.json.JsonElement
import time.TimeUtils
import rs.lib.mp.json.JsonUtils

/**
 * Local discount model.
 */
class LocalDiscount {
    lateinit var yearDiscountId: String
    var expirationGmt: Long = 0

    /**
     * Discount percent.
     */
    fun getValuePercent(): Int {
        // Only ids known to findDiscountPercent are valid here; any other id throws.
        if (findDiscountPercent(yearDiscountId) != 0) {
            return 40
        }
        throw IllegalStateException("Unexpected id=" + yearDiscountId)
    }

    fun isActive(): Boolean {
        // Active strictly before expiration; an undefined time is never active.
        return !TimeUtils.isUndefined(expirationGmt) && expirationGmt > TimeUtils.nowGmt()
    }

    fun initWithDurationDays(durationDays: Long) {
        val localTimeZone = TimeUtils.getLocalTimeZone()
        // Expires at local midnight after the whole final day; e.g. 3 days started today expire at
        // the start of the fourth day after today.
        expirationGmt = TimeUtils.localToGmt(
            TimeUtils.getDayStart(TimeUtils.nowLocal()) + (durationDays + 1) * 86400000L,
            localTimeZone
        )
    }

    fun readJson(json: JsonElement?) {
        // With no stored discount the previous state is kept unchanged.
        val jsonObject = JsonUtils.findObject(json, "localDiscount") ?: return
        // A stored discount without an id is corrupt and throws.
        yearDiscountId = checkNotNull(JsonUtils.findString(jsonObject, "id"))
        expirationGmt = TimeUtils.parseTime(JsonUtils.findString(jsonObject, "expirationGmt"))
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        AppEnvironment.threadController().checkThread()
        // An undefined expiration means no discount was granted, so nothing is written and
        // yearDiscountId may still be uninitialized.
        if (TimeUtils.isUndefined(expirationGmt)) return
        val json = JsonUtils.obtainChildMap(parent, "localDiscount")
        JsonUtils.putString(json, "id", yearDiscountId)
        JsonUtils.putString(json, "expirationGmt", TimeUtils.formatTime(expirationGmt))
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
