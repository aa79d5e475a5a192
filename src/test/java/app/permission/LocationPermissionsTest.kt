/*
 * Checks LocationPermissions. It requests fine, then coarse location. It reports no permission
 * until one of them is granted. It counts a grant result array as granted when any entry is
 * granted.
 */
package app.permission

import android.Manifest
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationPermissionsTest {

    @Test
    fun fineAndCoarseAreRequestedAndEitherIsEnough() {
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            LocationPermissions.getRequiredPermissions()
        )
        assertFalse(LocationPermissions.INSTANCE.hasLocationPermission())
        // Only coarse is granted here, and that alone makes hasLocationPermission true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(LocationPermissions.INSTANCE.hasLocationPermission())
    }

    @Test
    fun grantResults() {
        // 0 is PackageManager.PERMISSION_GRANTED and -1 PERMISSION_DENIED, so a single 0 is
        // enough. An empty array gives false.
        assertTrue(LocationPermissions.isAnyGranted(intArrayOf(-1, 0)))
        assertTrue(LocationPermissions.isAnyGranted(intArrayOf(0)))
        assertFalse(LocationPermissions.isAnyGranted(intArrayOf()))
    }
}
