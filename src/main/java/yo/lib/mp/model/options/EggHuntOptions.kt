package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import landscape.tasks.ErrorLog
import rs.lib.mp.json.JsonUtil

object EggHuntOptions : OptionsNode("eggHunt") {
    var isWelcomeSeen: Boolean = false

    // Keeps the raw JSON and reads the known fields out of it
    var jsonString: String? = null
        set(value) {
            // Repeating the same string does nothing, so a re-read of unchanged JSON neither
            // reparses nor marks the options for saving.
            if (field == value) return
            field = value
            val result = checkNotNull(JsonUtil.tryParse(value))
            val json = result.element
            // On a parse failure the new string stays stored but the fields and the invalidation
            // are skipped; the error is only reported.
            if (json == null) {
                result.error?.let { ErrorLog.report(it) }
                return
            }
            isWelcomeSeen = JsonUtil.getBoolean(json, "welcomeSeen", false)
            invalidate()
        }

    override fun doReadJson(json: JsonObject?) {
        jsonString = json?.let(JsonUtil::stringify)
    }

    override fun doWriteJson(dst: MutableMap<String, JsonElement>) {
        // The stored JSON is written back as it was, so keys this node does not know survive a
        // save; the known flag is written over it.
        val raw = jsonString ?: "{}"
        (JsonUtil.tryParse(raw).element as? JsonObject)?.forEach(dst::put)
        JsonUtil.setBoolean(dst, "welcomeSeen", isWelcomeSeen, false)
    }
}
