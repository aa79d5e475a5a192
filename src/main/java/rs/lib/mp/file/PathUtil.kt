package rs.lib.mp.file

/**
 * Splits "/"-separated paths.
 */
object PathUtil {
    /** The part before the last "/", or null when the path has no "/". */
    fun getParentPath(path: String): String? {
        val i = path.lastIndexOf('/')
        return if (i < 0) null else path.substring(0, i)
    }

    /**
     * A path with no "/" comes back whole. For example, "a/b.png" gives "b.png".
     */
    fun getFileName(path: String): String = path.substringAfterLast('/')
}
