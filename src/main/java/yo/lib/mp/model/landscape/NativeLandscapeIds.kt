/*
 * Holds the ids of the built-in landscapes, which all begin with one shared prefix, and helpers to
 * test for that prefix, strip it and map legacy ids.
 */
package yo.lib.mp.model.landscape

import core.DebugFlags

object NativeLandscapeIds {
    const val NATIVE_ID_PREFIX = "com.yowindow."
    /**
     * Maps legacy ids to their current ones. The old village id now means classic, and the old
     * village2 id now means village.
     */
    private val legacyMap = mapOf(
            "com.yowindow.village" to "com.yowindow.classic",
            "com.yowindow.village2" to "com.yowindow.village"
    )

    @JvmStatic
    fun isNative(id: String?) = id?.indexOf(NATIVE_ID_PREFIX) == 0

    @JvmStatic
    fun findShortId(fullId: String) : String {
        // Throws when the prefix is absent. Otherwise it drops the prefix length from the start,
        // so "com.yowindow.ocean" gives "ocean".
        val p = fullId.indexOf(NATIVE_ID_PREFIX)
        if (p == -1) throw RuntimeException ("fullId must start with native landscape prefix")
        return fullId.substring(NATIVE_ID_PREFIX.length)

    }

    /**
     * Maps old landscape id to new.
     */
    fun oldIdToNewId(landscapeId: String): String {
        // Ids missing from legacyMap are returned unchanged, for example "com.yowindow.sky".
        val newId = legacyMap[landscapeId]
        if (newId == null) return landscapeId
        return newId
    }

    const val ID_LANDSCAPE_SKY = NATIVE_ID_PREFIX + "sky"
    const val ID_LANDSCAPE_CLASSIC = NATIVE_ID_PREFIX + "village"
    const val ID_LANDSCAPE_OCEAN = NATIVE_ID_PREFIX + "ocean"
    const val ID_LANDSCAPE_STATION = NATIVE_ID_PREFIX + "station"
    const val ID_LANDSCAPE_AMERICANA = NATIVE_ID_PREFIX + "americana"
    const val ID_LANDSCAPE_VILLAGE = NATIVE_ID_PREFIX + "village2"
    const val ID_LANDSCAPE_VALLEY = NATIVE_ID_PREFIX + "valley"
    const val ID_LANDSCAPE_AIRPORT = NATIVE_ID_PREFIX + "airport"
    const val ID_LANDSCAPE_SEASIDE = NATIVE_ID_PREFIX + "seaside"
    const val ID_LANDSCAPE_TOWN = NATIVE_ID_PREFIX + "town"
    const val ID_LANDSCAPE_ORIENTAL = NATIVE_ID_PREFIX + "oriental"
    private val releaseIds = arrayOf(
            ID_LANDSCAPE_CLASSIC,
            ID_LANDSCAPE_VILLAGE,
            ID_LANDSCAPE_OCEAN,
            ID_LANDSCAPE_STATION,
            ID_LANDSCAPE_TOWN,
            ID_LANDSCAPE_VALLEY,
            ID_LANDSCAPE_AIRPORT,
            ID_LANDSCAPE_SKY,
            ID_LANDSCAPE_SEASIDE,
            ID_LANDSCAPE_AMERICANA,
            ID_LANDSCAPE_ORIENTAL
    )

    /**
     * Both branches produce a new array with the same eleven release ids, so changes made through
     * IDS do not reach releaseIds.
     */
    @JvmField
    val IDS: Array<String> = if (DebugFlags.isDebug) {
        val ids = ArrayList<String>()
        ids.addAll(releaseIds)
        ids.toTypedArray()
    } else releaseIds.copyOf()
}
