/*
 * Asks for camera and storage permissions on start and returns RESULT_OK, with the caller's extras
 * echoed back, once they are held. RequestPermissionsHelper makes the request and handles its
 * result; the package-private methods below either finish with the result or show the fallback
 * dialog. That dialog offers app settings, and its dismissal re-checks the permissions.
 */
package ee.almemex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.util.DeviceUtils;

public class RequestPermissionsActivity extends BaseActivity {
    private Context context = this;

    /**
     * Copies every extra of the starting intent into the result, so the caller gets back what it
     * sent along with RESULT_OK.
     */
    private void finishWithResult() {
        Intent data = new Intent();
        data.putExtras(getIntent());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Shaped to match the negative-button callback; opens the system settings page for this app so
     * the user can grant permissions there.
     */
    private void openAppSettings(Dialog2 dialog) {
        DeviceUtils.openAppSettings(context);
    }

    /**
     * Runs on every dismissal: with all three permissions held the screen ends with RESULT_OK,
     * otherwise it finishes without setting a result, which the caller receives as
     * RESULT_CANCELED.
     */
    private void onSettingsDialogDismissed(DialogInterface dialog) {
        if (hasAllPermissions()) {
            finishWithResult();
        } else {
            finish();
        }
    }

    /**
     * All three must be held; a missing one stops the chain at that check.
     */
    private boolean hasAllPermissions() {
        return DeviceUtils.hasPermission(context, Manifest.permission.CAMERA)
                && DeviceUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && DeviceUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    void onPermissionsGranted() {
        finishWithResult();
    }

    @SuppressLint("NewApi")
    void showDialogAgain() {
        showPermissionsDialog();
    }

    void showDialogOnResume() {
        showPermissionsDialog();
    }

    void showPermissionsDialog() {
        PopupHelper.DialogBuilder builder = new PopupHelper.DialogBuilder(context, R.layout.widget_alert_dialog_textview);
        builder.setMessage(R.string.permissions_required_start_measuring);
        builder.setPositiveButton(R.string.ok, true, null);
        builder.setNegativeButton(R.string.settings, false, this::openAppSettings);

        Dialog2 dialog = builder.build();
        // The dismiss listener, not the buttons, decides how the screen ends.
        dialog.setOnDismissListener(this::onSettingsDialogDismissed);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_request_permissions);

        RequestPermissionsHelper.requestPermissions(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        RequestPermissionsHelper.handlePermissionResult(this, requestCode, grantResults);
    }
}
