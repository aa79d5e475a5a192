/*
 * Holds a list of available time labels, the update time and an index into that list, parsed from
 * JSON in which "updated" and "available" are both required.
 */
package yo.lib.mp.model.radar

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive
import rs.lib.mp.json.JsonUtil

class TimesData {
	@JvmField
	var current = -1
	lateinit var updated: String
	lateinit var available: List<String>

	/**
	 * Any index outside the list, including the default -1, gives null; with three entries and
	 * current 2 it returns the third.
	 */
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
			val updated = JsonUtil.getString(json, "updated") ?: return null
			// A missing "current" becomes -1, which getCurrent treats as no selection.
			val current = JsonUtil.getInt(json, "current", -1)
			var available = JsonUtil.getArray(json, "available") ?: return null

			val list = ArrayList<String>()
			available.forEach {
				// jsonPrimitive throws if an entry is an object or array; content gives a string's
				// text without quotes.
				list.add(it.jsonPrimitive.content)
			}

			val result = TimesData()
			result.updated = updated
			result.current = current
			result.available = list

			return result
		}
	}
}
