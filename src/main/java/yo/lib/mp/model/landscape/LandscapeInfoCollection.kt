package yo.lib.mp.model.landscape

/**
 * The landscapes the app knows, by id.
 */
object LandscapeInfoCollection {
    private val map = HashMap<String, LandscapeInfo>()

    @JvmStatic
    fun getOrNull(id: String): LandscapeInfo? = map[id]

    @JvmStatic
    fun put(info: LandscapeInfo) {
        map[info.id] = info
    }
}
