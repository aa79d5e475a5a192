package yo.lib.mp.model.landscape

import java.util.HashMap
import kotlin.random.Random
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel

/**
 * Picks the landscape that "#random" stands for: a native landscape, a new one at each start of the
 * app, never the one shown last.
 */
class RandomLandscapeController(private val landscapeManager: LandscapeManager) {
    var currentId: String = NativeLandscapeIds.ID_LANDSCAPE_VILLAGE
        private set

    fun readJson() {
        val json = JsonUtil.getJsonObject(YoModel.landscapeRepo.getOptionsJson(), "random")
        // Without a saved pick the current one stays, the village at first.
        currentId = JsonUtil.getString(json, "currentId") ?: currentId
    }

    fun writeJson(map: HashMap<String, JsonElement>) {
        map["random"] = JsonObject(mapOf("currentId" to JsonPrimitive(currentId)))
    }

    fun start() {
        // The current id is left out, so two starts in a row never show the same landscape; with
        // no other id nothing changes.
        val ids = NativeLandscapeIds.IDS.filter { it != currentId }
        if (ids.isEmpty()) return
        currentId = ids[Random.nextInt(ids.size)]
        landscapeManager.invalidate()
    }
}
