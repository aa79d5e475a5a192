package yo.lib.mp.model.location

/**
 * Location ids: a server id is "gn:" and a number; an abstract id such as "#home" starts with "#".
 */
object LocationId {
    const val PREFIX = "gn:"

    /** Adds the "gn:" prefix to a bare server id. */
    @JvmStatic
    fun normalizeId(id: String): String = if (id.startsWith(PREFIX) || id.startsWith("#")) id else PREFIX + id

    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? = id?.let { normalizeId(it) }

    @JvmStatic
    fun normalizeIdNotNull(id: String): String = normalizeId(id)

    /**
     * Removes a leading "gn:" only; an abstract id such as "#home" comes back as it is.
     */
    @JvmStatic
    fun stripGn(id: String): String = id.removePrefix(PREFIX)
}
