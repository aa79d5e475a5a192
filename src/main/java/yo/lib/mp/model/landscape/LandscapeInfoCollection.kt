package yo.lib.mp.model.landscape

/**
 * The landscapes the app knows, by id.
 */
object LandscapeInfoCollection {
    private val map = HashMap<String, LandscapeInfo>()

    /** The landscapes known, in no order. */
    val infos: Collection<LandscapeInfo>
        get() = map.values

    @JvmStatic
    fun getOrNull(id: String): LandscapeInfo? = map[id]

    @JvmStatic
    fun put(info: LandscapeInfo) {
        // An info with the same id replaces the one before it.
        map[info.id] = info
    }
}
