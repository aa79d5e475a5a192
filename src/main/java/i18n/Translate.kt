package i18n

/**
 * The text in the user's language. The app ships its texts in English only, so the key is the text.
 */
fun translate(key: String): String = key
