package locale

import java.util.Locale
import rs.lib.mp.task.Task

/**
 * The user's locale and language, as the device reports them. The app's texts are English only (see
 * `i18n.translate`), so there is nothing to load: [loadTask] stays null.
 */
object ErrorFactory {
    @JvmField
    var loadTask: Task? = null

    /** The locale tag, e.g. "en-US". */
    @JvmStatic
    fun getLocale(): String = Locale.getDefault().toLanguageTag()

    /**
     * The device locale's language, e.g. "en" for "en-US".
     */
    @JvmStatic
    fun getLanguage(): String? = getLanguage(getLocale())

    /** The language of a locale tag ("ru-RU" or "ru_RU" give "ru"), or null for an empty tag. */
    @JvmStatic
    fun getLanguage(locale: String): String? = locale.split('-', '_')[0].lowercase().ifEmpty { null }

    /** The text in the user's language. */
    @JvmStatic
    fun localize(text: String): String = i18n.translate(text)

    /** The language as the app's servers name it: Chinese is "chs" (simplified) or "cht" (traditional). */
    @JvmStatic
    fun formatLanguage(language: String): String {
        // Only "zh" is renamed; every other code is returned as given.
        if (language != "zh") return language
        val locale = Locale.getDefault()
        // This reads the device locale, not the language argument. "zh-Hant", "zh-TW", "zh-HK" and
        // "zh-MO" count as traditional; "zh" with no script or region counts as simplified.
        val traditional = locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO")
        return if (traditional) "cht" else "chs"
    }
}
