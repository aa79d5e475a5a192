package args

/**
 * Named values handed to a screen or a view model when it opens.
 */
class Arguments {
    private val values = HashMap<String, Any>()

    fun putString(key: String, value: String?) {
        // A null value removes the key, since the map holds only non-null values.
        if (value == null) values.remove(key) else values[key] = value
    }

    fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    /**
     * Also null when the key holds a value of another type.
     */
    fun getString(key: String): String? = values[key] as? String

    /** NaN when the value is missing. */
    fun getDouble(key: String): Double = values[key] as? Double ?: Double.NaN
}
