package params

/**
 * Parameters sent with every request to the app's servers, in the order they were put. A null value
 * is sent as a bare flag.
 */
class ServerParams {
    /**
     * LinkedHashMap keeps the order of first put; putting a key again keeps its place.
     */
    private val map = LinkedHashMap<String, String?>()

    fun put(key: String, value: String?) {
        map[key] = value
    }

    fun get(key: String): String? = map[key]

    fun getKeys(): Iterable<String> = map.keys.toList()

    /**
     * The copy fills its own map, so later puts to either one stay apart.
     */
    fun copy(): ServerParams = ServerParams().also { it.map.putAll(map) }
}
