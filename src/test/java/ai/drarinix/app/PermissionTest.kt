/*
 * Tests how connecting asks for READ_PHONE_STATE under request code 1000, either directly or after
 * a rationale dialog, and that a grant with that code fetches the settings.
 */
package ai.drarinix.app

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class PermissionTest : AppTest() {

    private fun connectWithoutPermission(): MainActivity {
        // Denied before launch; the settings fetch still succeeds, so only connecting runs into
        // the missing permission.
        shadowOf(App.app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        return launchWithSettings().also { connect(it) }
    }

    private fun assertPhoneStateRequested(activity: MainActivity) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1000, request.requestCode)
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), request.requestedPermissions.toList())
    }

    @Test
    fun connectingWithoutPermissionAsksForIt() {
        assertPhoneStateRequested(connectWithoutPermission())
    }

    @Test
    fun rationaleDialogButtonAsksForIt() {
        shadowOf(App.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true)
        // With a rationale due, the dialog comes first, and no request is made until its positive
        // button is clicked.
        val activity = connectWithoutPermission()
        assertNull(shadowOf(activity).lastRequestedPermission)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the click posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
        assertPhoneStateRequested(activity)
    }

    @Test
    fun grantForCode1000FetchesTheSettings() {
        val activity = launchWithoutSettings()
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        val permissions = arrayOf(Manifest.permission.READ_PHONE_STATE)
        // Another request code is ignored: the status stays as the failed fetch left it.
        activity.onRequestPermissionsResult(999, permissions, granted)
        assertEquals("Could not take the remote config", status(activity))
        activity.onRequestPermissionsResult(1000, permissions, granted)
        waitForStatus(activity, "VPN Setting Fetched!")
    }
}
