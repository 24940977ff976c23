package ee.almemex;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import l.a.a;

final class WelcomePermissionHelper {
    private static final String[] REQUIRED_PERMISSIONS = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Only the two storage permissions are requested, with code 13. If a.b returns true, the intro
     * starts without a prompt.
     */
    static void requestPermissions(WelcomeActivity activity) {
        if (a.b(activity, REQUIRED_PERMISSIONS)) {
            activity.startIntro();
        } else {
            ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, 13);
        }
    }

    static void handlePermissionResult(WelcomeActivity activity, int requestCode, int[] grantResults) {
        // Code 12 is not requested by this class. For either code, a false a.d calls
        // requestStoragePermissions again.
        if (requestCode == 12) {
            if (a.d(grantResults)) {
                activity.showPermissionsDialog();
            } else {
                activity.requestStoragePermissions();
            }
        } else if (requestCode == 13) {
            if (a.d(grantResults)) {
                activity.startIntro();
            } else {
                activity.requestStoragePermissions();
            }
        }
    }
}
