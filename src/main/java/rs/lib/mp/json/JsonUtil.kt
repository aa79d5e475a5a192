package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Reads and writes json trees. Getters take a key of the given object, find* functions take a
 * path of keys joined by "/"; both accept null and answer null (or the default) for what is
 * missing. Writers fill a mutable map that is wrapped into a JsonObject afterwards.
 */
object JsonUtil {
    /**
     * Used only by format; stringify keeps the compact form.
     */
    private val prettyJson = Json { prettyPrint = true }

    /** Parse outcome where a failure is carried, not thrown. */
    class ParseResult(val element: JsonElement?, val error: Exception?)

    /** Throws SerializationException when the text is not json. */
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * Null when the text is json but not an object; text that is not json still throws.
     */
    fun parseObject(text: String): JsonObject? = parse(text) as? JsonObject

    /**
     * Null text gives neither an element nor an error, so callers must check both fields.
     */
    fun tryParse(text: String?): ParseResult {
        if (text == null) return ParseResult(null, null)
        return try {
            ParseResult(parse(text), null)
        } catch (e: Exception) {
            ParseResult(null, e)
        }
    }

    /** Compact json text. */
    fun stringify(json: JsonElement): String = json.toString()

    /** Indented json text, for files people read and for logs. */
    fun format(json: JsonElement?): String = if (json == null) "null" else prettyJson.encodeToString(JsonElement.serializer(), json)

    fun getElement(json: JsonElement?, key: String): JsonElement? = (json as? JsonObject)?.get(key)

    /**
     * Each key steps one level into an object, so "a/b" reads json["a"]["b"]. A missing key or a
     * non-object on the way carries null to the end.
     */
    fun findElement(json: JsonElement?, path: String): JsonElement? = path.split('/').fold(json) { node, key -> getElement(node, key) }

    fun getJsonObject(json: JsonElement?, key: String): JsonObject? = getElement(json, key) as? JsonObject

    fun findObject(json: JsonElement?, path: String): JsonObject? = findElement(json, path) as? JsonObject

    fun getArray(json: JsonElement?, key: String): JsonArray? = getElement(json, key) as? JsonArray

    fun findArray(json: JsonElement?, path: String): JsonArray? = findElement(json, path) as? JsonArray

    /**
     * A json null gives null; a number gives its text, so 5 reads as "5".
     */
    fun getString(json: JsonElement?, key: String): String? = (getElement(json, key) as? JsonPrimitive)?.contentOrNull

    fun findString(json: JsonElement?, path: String): String? = (findElement(json, path) as? JsonPrimitive)?.contentOrNull

    fun getStringOrDefault(json: JsonElement?, key: String, default: String): String = getString(json, key) ?: default

    fun getBoolean(json: JsonElement?, key: String, default: Boolean): Boolean = primitive(json, key)?.booleanOrNull ?: default

    /**
     * A number too large for Int, like 3000000000, gives the default.
     */
    fun getInt(json: JsonElement?, key: String, default: Int): Int = primitive(json, key)?.intOrNull ?: default

    fun getLong(json: JsonElement?, key: String, default: Long): Long = primitive(json, key)?.longOrNull ?: default

    /** NaN when the value is missing or not a number. */
    fun getFloat(json: JsonElement?, key: String): Float = primitive(json, key)?.floatOrNull ?: Float.NaN

    /** NaN when the value is missing or not a number. */
    fun getDouble(json: JsonElement?, key: String): Double = primitive(json, key)?.doubleOrNull ?: Double.NaN

    /** A null value removes the key. */
    fun put(map: MutableMap<String, JsonElement>, key: String, value: JsonElement?) {
        if (value == null) map.remove(key) else map[key] = value
    }

    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) = put(map, key, value?.let { JsonPrimitive(it) })

    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) = put(map, key, JsonPrimitive(value))

    /** The key is left out while the value equals its default. */
    fun setBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) = put(map, key, if (value == default) null else JsonPrimitive(value))

    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) = put(map, key, JsonPrimitive(value))

    /** NaN, which json can't hold, removes the key. */
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) = put(map, key, if (value.isNaN()) null else JsonPrimitive(value))

    /** The child map under the key, created and attached when missing; an existing object's entries are copied in. */
    fun obtainChildMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        // The existing object is copied into a new LinkedHashMap, so the original JsonObject is
        // left as it was and its key order is kept.
        val child = toMutableMap(map[key] as? JsonObject)
        // Attached before returning, so a key that was missing, or held an array or a primitive,
        // now holds an object.
        map[key] = JsonObject(child)
        return child
    }

    /**
     * A null object gives an empty map.
     */
    fun toMutableMap(json: JsonObject?): MutableMap<String, JsonElement> = LinkedHashMap(json ?: emptyMap())

    private fun primitive(json: JsonElement?, key: String): JsonPrimitive? = getElement(json, key) as? JsonPrimitive
}
