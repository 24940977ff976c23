package ee.almemex;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class WelcomePermissionHelper {
    private static final String[] REQUIRED_PERMISSIONS = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Only the two storage permissions are requested, with code 13. If hasSelfPermissions returns true, the intro
     * starts without a prompt.
     */
    static void requestPermissions(WelcomeActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, REQUIRED_PERMISSIONS)) {
            activity.startIntro();
        } else {
            ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, 13);
        }
    }

    static void handlePermissionResult(WelcomeActivity activity, int requestCode, int[] grantResults) {
        // Code 12 is not requested by this class. For either code, a false verifyPermissions calls
        // requestStoragePermissions again.
        if (requestCode == 12) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.showPermissionsDialog();
            } else {
                activity.requestStoragePermissions();
            }
        } else if (requestCode == 13) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                activity.startIntro();
            } else {
                activity.requestStoragePermissions();
            }
        }
    }
}
