package app.stations

/**
 * A weather provider as the provider list names it.
 */
class ProviderInfo {
    /**
     * Empty strings until set; subtitle may stay null.
     */
    var id = ""
    var name = ""
    var subtitle: CharSequence? = null
}
