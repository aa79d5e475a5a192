/*
 * Keeps the football mini-game's saved state in a child node named "football" under the "game"
 * options node. That state is read from and written to the JSON keys "seen", "prizeGranted" and
 * "highScore", and a key missing on read falls back to false or 0.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

object GameOptions: OptionsNode("game") {
    val football = Football
    object Football : OptionsNode("football") {
        var isSeen: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        var isPrizeGranted: Boolean = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        var highScore: Long = 0L
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            isSeen = JsonUtil.getBoolean(json, "seen", false)
            isPrizeGranted = JsonUtil.getBoolean(json, "prizeGranted", false)
            highScore = JsonUtil.getLong(json, "highScore", 0L)
        }

        override fun doWriteJson(dst: MutableMap<String, JsonElement>) {
            JsonUtil.putBoolean(dst,"seen", isSeen)
            JsonUtil.putBoolean(dst, "prizeGranted", isPrizeGranted)
            JsonUtil.putLong(dst, "highScore", highScore)
        }

    }
    /**
     * Runs after the football property initializer above, so the child node exists before it is
     * attached.
     */
    init {
        addChild(football)
    }
}
