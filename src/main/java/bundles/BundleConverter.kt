package bundles

import android.os.Bundle

/**
 * The map keeps every key of the bundle, including those with null values.
 */
object BundleConverter {
    /** The bundle's values by key. */
    @Suppress("DEPRECATION")
    fun toMap(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith { bundle.get(it) }
}
