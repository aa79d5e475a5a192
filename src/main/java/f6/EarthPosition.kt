package f6

/**
 * A point on the Earth, latitude and longitude in degrees.
 */
data class EarthPosition(private val latitude: Float, private val longitude: Float) {
    /**
     * Degrees as Float, which is less precise than the Double in GeoLocation.
     */
    fun latitude(): Float = latitude

    fun longitude(): Float = longitude
}
