package grants

import android.content.pm.PackageManager

/**
 * An empty result, as when the request is interrupted, counts as granted, because all() on an
 * empty array is true.
 */
object GrantResults {
    /** True when every requested permission was granted. */
    @JvmStatic
    fun isGranted(grantResults: IntArray): Boolean = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
}
