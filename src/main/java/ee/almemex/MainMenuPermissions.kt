/*
 * Gates three MainMenu actions behind runtime permission checks. Each action either starts its
 * activity right away when its permissions are already held, or requests them under its own
 * request code. onRequestPermissionsResult then routes each code to the matching start or denial
 * method.
 */
package ee.almemex

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val capturePermissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
)
private val resultsPermissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
)
private val tutorialPermissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
)

/**
 * The camera and both storage permissions must all be granted. If any is missing, the whole set is
 * requested under code 7.
 */
internal fun MainMenu.startCaptureActivityWithPermissionCheck() = when (PermissionUtils.hasSelfPermissions(this, *capturePermissions)) {
    true -> startCaptureActivity()
    else -> ActivityCompat.requestPermissions(this, capturePermissions, 7)
}

/**
 * Only storage permissions are needed here. A miss requests them under code 8.
 */
internal fun MainMenu.startResultsActivityWithPermissionCheck() = when (PermissionUtils.hasSelfPermissions(this, *resultsPermissions)) {
    true -> startResultsActivity()
    else -> ActivityCompat.requestPermissions(this, resultsPermissions, 8)
}

internal fun MainMenu.startTutorialSelectionActivityWithPermissionCheck() = when (PermissionUtils.hasSelfPermissions(this, *tutorialPermissions)) {
    true -> startTutorialSelectionActivity()
    else -> ActivityCompat.requestPermissions(this, tutorialPermissions, 9)
}

// Request codes 7, 8 and 9 match the permission checks above
internal fun MainMenu.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Codes 5 and 6 have no matching request in this file. When granted, they go on to
    // requestMeasurePermissions or requestResultsPermissions instead of starting an activity. Any
    // other code is ignored.
    when (requestCode) {
        5 -> when (PermissionUtils.verifyPermissions(*grantResults)) {
            true -> requestMeasurePermissions()
            else -> showMeasurePermissionDenied()
        }

        // A denial for capture (7) or tutorial (9) shows the measure denial message. Results (8)
        // and code 6 show the results denial message.
        7 -> when (PermissionUtils.verifyPermissions(*grantResults)) {
            true -> startCaptureActivity()
            else -> showMeasurePermissionDenied()
        }

        8 -> when (PermissionUtils.verifyPermissions(*grantResults)) {
            true -> startResultsActivity()
            else -> showResultsPermissionDenied()
        }

        9 -> when (PermissionUtils.verifyPermissions(*grantResults)) {
            true -> startTutorialSelectionActivity()
            else -> showMeasurePermissionDenied()
        }

        6 -> when (PermissionUtils.verifyPermissions(*grantResults)) {
            true -> requestResultsPermissions()
            else -> showResultsPermissionDenied()
        }
    }
}
