/*
 * Dialog button listener: when pressed, it requests READ_PHONE_STATE for the stored activity with
 * the stored request code, so the answer reaches that activity's onRequestPermissionsResult.
 */
package ai.drarinix.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import androidx.core.app.ActivityCompat

internal class PermissionClickListener(private val activity: Activity, private val requestCode: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE),
                requestCode)
    }
}
