/*
 * Checks StorageRegistry's defaults: SAF is available, and the access policy allows WRITE without
 * denying it. Its access check also passes for intArrayOf(1).
 */
package app.storage

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageRegistryTest {

    @Test
    fun safIsAvailableAndTheDefaultPolicyGrantsAccess() {
        assertTrue(StorageRegistry.isSafAvailable)
        val policy = StorageRegistry.accessPolicy
        assertTrue(policy.allows(Permission.WRITE) && !policy.denies(Permission.WRITE))
        assertTrue(policy.createAccessCheck().checkAccess(intArrayOf(1)))
    }
}
