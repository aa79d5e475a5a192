package n7

import android.content.SharedPreferences

/**
 * The app's key/value settings, kept in the preferences the app hands over at start ([init]).
 * A missing key reads as the given default; the `read` forms default to null, false and 0.
 */
object Settings {
    /**
     * Null until init. Any read or write before that throws IllegalStateException.
     */
    private var preferences: SharedPreferences? = null

    @JvmStatic
    fun init(preferences: SharedPreferences) {
        this.preferences = preferences
    }

    private val prefs: SharedPreferences
        get() = checkNotNull(preferences) { "Settings are not initialized" }

    /**
     * Changes are written with apply(): they are seen at once in memory and saved to disk in the
     * background, and a failed save is not reported.
     */
    private fun edit(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    fun contains(key: String): Boolean = prefs.contains(key)

    /**
     * A key that holds a value of another type throws ClassCastException in these getters.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun getInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun readBoolean(key: String): Boolean = getBoolean(key, false)

    fun readLong(key: String): Long = getLong(key, 0L)

    fun readString(key: String): String? = getString(key, null)

    /**
     * The stored value of any type, or null when the key is missing; no type check is made.
     */
    fun readValue(key: String): Any? = prefs.all[key]

    fun setBoolean(key: String, value: Boolean) = edit { putBoolean(key, value) }

    fun setInt(key: String, value: Int) = edit { putInt(key, value) }

    fun setLong(key: String, value: Long) = edit { putLong(key, value) }

    /** Null removes the key. */
    fun setString(key: String, value: String?) = edit { if (value == null) remove(key) else putString(key, value) }

    fun remove(key: String) = edit { remove(key) }
}
