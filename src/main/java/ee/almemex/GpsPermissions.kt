package ee.almemex

import android.Manifest
import androidx.core.app.ActivityCompat
import l.a.a

private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

fun CaptureActivity.handleGpsPermissionResult(requestCode: Int, grantResults: IntArray) {
    // Code 0 must match the request code passed to requestPermissions in requestGpsWithPermission.
    // Other codes fall through and are ignored.
    when (requestCode) {
        0 -> if (a.d(*grantResults)) {
            stopLocationFetch()
        }
    }
}

/**
 * If the check fails, the system dialog is shown and the outcome arrives later in
 * handleGpsPermissionResult.
 */
fun CaptureActivity.requestGpsWithPermission() {
    if (a.b(
            this, *LOCATION_PERMISSIONS
        )
    ) {
        stopLocationFetch()
    } else ActivityCompat.requestPermissions(
        this, LOCATION_PERMISSIONS, 0
    )
}
