package d7

/**
 * A fix of the device's position: degrees, metres above the sea (NaN when unknown) and the
 * accuracy in metres.
 */
data class GeoLocation(
    private val latitude: Double,
    private val longitude: Double,
    private val altitude: Double = Double.NaN,
    private val accuracy: Float = Float.NaN,
) {
    /**
     * The fields are private, so these functions are the only way to read them.
     */
    fun latitude(): Double = latitude

    fun longitude(): Double = longitude

    /**
     * NaN when the fix has no altitude; test it with isNaN, since NaN never equals NaN.
     */
    fun altitude(): Double = altitude

    fun accuracy(): Float = accuracy
}
