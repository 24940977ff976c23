package ee.almemex;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class RequestPermissionsHelper {
    private static final String[] REQUIRED_PERMISSIONS = {
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Asks for camera and both storage permissions with request code 10. If hasSelfPermissions returns true, the
     * activity finishes without a prompt.
     */
    static void requestPermissions(RequestPermissionsActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, REQUIRED_PERMISSIONS)) {
            activity.onPermissionsGranted();
        } else {
            ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, 10);
        }
    }

    static void handlePermissionResult(RequestPermissionsActivity activity, int requestCode, int[] grantResults) {
        // Code 11 is not requested by this class. For either code, a false verifyPermissions leads to
        // showDialogAgain.
        if (requestCode == 10) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.onPermissionsGranted();
            } else {
                activity.showDialogAgain();
            }
        } else if (requestCode == 11) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.showDialogOnResume();
            } else {
                activity.showDialogAgain();
            }
        }
    }
}
