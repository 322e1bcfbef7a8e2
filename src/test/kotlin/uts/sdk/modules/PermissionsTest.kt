/*
 * Checks rt02-permissions. methodId 0 asks for whichever of its five permissions are missing, in a
 * fixed order, and logs the outcome under the console tag. When all five are already granted it
 * asks for nothing and logs that instead.
 */
package uts.sdk.modules

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    /**
     * The order the module requests them in, which the answers below must follow.
     */
    private val permissions = listOf(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
    )
    private lateinit var activity: Activity

    private fun log() = ShadowLog.getLogsForTag("console").map { it.msg }

    @Before
    fun setUp() {
        activity = Host.start()
    }

    @Test
    fun asksForWhatIsMissingAndLogsTheAnswer() {
        Host.call("rt02-permissions", 0)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(permissions, request.requestedPermissions.toList())

        val granted = PackageManager.PERMISSION_GRANTED
        // Four grants and one denial, of BLUETOOTH_CONNECT. A single denial is enough for the
        // granted log to read false and the denied log to read true.
        Host.answer(activity, granted, granted, granted, granted, PackageManager.PERMISSION_DENIED)
        assertEquals(listOf("RT02 permissions granted: false", "RT02 permissions denied: true"), log())
    }

    @Test
    fun asksNothingWhenAllAreGranted() {
        Host.grant(*permissions.toTypedArray())
        Host.call("rt02-permissions", 0)
        // No request is recorded at all when nothing is missing.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(listOf("RT02 permissions already granted"), log())
    }
}
