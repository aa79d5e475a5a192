package util

/**
 * Compares versions such as "2.10.1" part by part, as numbers; a missing part counts as 0.
 */
object VersionUtil {
    @JvmStatic
    fun compare(a: String, b: String): Int {
        // A part that is not a number counts as 0, so "2.x" equals "2.0".
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val result = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (result != 0) return result
        }
        return 0
    }
}
