/*
 * Adds location-permission handling to CaptureActivity. requestGpsWithPermission starts fetching
 * at once when fine location is already held, and otherwise requests it with code 0.
 * handleGpsPermissionResult starts fetching only for that code, and only when the returned results
 * verify as granted.
 */
package ee.almemex

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

fun CaptureActivity.handleGpsPermissionResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        0 -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            startLocationFetch()
        }
    }
}

fun CaptureActivity.requestGpsWithPermission() {
    if (PermissionUtils.hasSelfPermissions(
            this, *LOCATION_PERMISSIONS
        )
    ) {
        startLocationFetch()
    } else ActivityCompat.requestPermissions(
        this, LOCATION_PERMISSIONS, 0
    )
}
