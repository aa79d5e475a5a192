package params

/**
 * The values that the landscape organizer is opened with.
 */
class OrganizerParams(private val map: Map<String, Any?>) {
    fun toMap(): Map<String, Any?> = map

    /**
     * A value that is not a String counts as missing, so the default is returned.
     */
    fun getString(key: String, default: String): String = map[key] as? String ?: default
}
