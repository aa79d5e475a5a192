package yo.lib.mp.model.radar

import json.JsonValues
import kotlinx.serialization.json.JsonElement
import rs.lib.mp.json.JsonUtils

class TimesData {
	@JvmField
	var current = -1
	lateinit var updated: String
	lateinit var available: List<String>

	fun getCurrent(): String? {
		var result: String? = null
		val size = available.size
		if (current < size && current >= 0) {
			result = available[current]
		}
		return result
	}

	companion object {
		fun parseJson(json: JsonElement): TimesData? {
			val updated = JsonUtils.getString(json, "updated") ?: return null
			val current = JsonUtils.getInt(json, "current", -1)
			var available = JsonUtils.getArray(json, "available") ?: return null

			val list = ArrayList<String>()
			available.forEach {
				list.add(JsonValues.of(it).asString())
			}

			val result = TimesData()
			result.updated = updated
			result.current = current
			result.available = list

			return result
		}
	}
}
