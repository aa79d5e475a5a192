/*
 * Builds an Android Bundle from a map. Each value goes in through the setter of its runtime type,
 * so the bundle's matching typed getters can read it back.
 */
package bundles

import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

object MapToBundle {
    /** A bundle of the map's values; a value of a type that a bundle can't hold throws. */
    fun convert(map: Map<String, Any?>): Bundle {
        val bundle = Bundle()
        for ((key, value) in map) {
            // Branch order matters. A Bundle is also Parcelable, and strings and boxed numbers are
            // also Serializable, so the specific branches must come first. A null value still adds
            // its key, stored as a null string.
            when (value) {
                null -> bundle.putString(key, null)
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is Bundle -> bundle.putBundle(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                is Serializable -> bundle.putSerializable(key, value)
                else -> throw IllegalArgumentException("Can't put a ${value.javaClass.name} into a bundle, key=$key")
            }
        }
        return bundle
    }
}
