package ee.almemex.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import ee.almemex.OnlineStatusChecker;
import ee.almemex.dialogs.ErrorDialogs;
import ee.almemex.dialogs.WarningDialogs;
import ee.almemex.models.Measurement;

/**
 * Provide means of checking if synchronization is currently possible and diplay dialogs if not.
 */
public class SyncPreconditions {
    /**
     * The central method to check whether measurement uploading is currently possible (allowed).
     *
     * Checks for:
     *     Exceeded image quota.
     *     Last error.
     *     Last online failure of measurement.
     *     Verifying signature of local measurement file ({@link MeasurementFiles#isMeasurementValid(Context,
     *         Measurement) MeasurementFiles.isMeasurementValid}).
     *
     * If a problem is detected, shows a dialog, so it should usually be executed in foreground.
     *
     * @return Whether there are no problems.
     */
    public static boolean canSync(@NonNull Context context, @NonNull Measurement measurement) {
        return checkSyncPreconditions(context, measurement, true);
    }

    /**
     * @param checkSignature If this is true, local measurement file signature will be verified for
     *                      tampering, otherwise not.
     */
    public static boolean checkSyncPreconditions(@NonNull Context context, @NonNull Measurement measurement, boolean checkSignature) {

        // Checks run in a fixed order. The first failure shows its dialog and returns false, so at
        // most one dialog appears per call.
        SharedPreferences prefs = PreferencesProvider.getPreferences(context);
        // "is_personal" defaults to true, so the quota is checked unless the preference is
        // explicitly false.
        if (prefs.getBoolean("is_personal", true) && !ImageQuota.canUpload(context)) {
            WarningDialogs.createLimitExceededDialog(context).show();
            return false;
        }

        // Check if the last sync failed with an error
        if (prefs.contains("api_error")) {
            ErrorDialogs.createErrorDialog(context, prefs.getInt("api_error", -1)).show();
            return false;
        }

        // Check if measurement is disabled
        OnlineStatusChecker statusChecker = new OnlineStatusChecker(context, null);
        if (statusChecker.isMeasurementDisabled()) {
            WarningDialogs.createLastOnlineDisabledDialog(context).show();
            return false;
        }

        // Runs last, and only when requested. Passing false skips verifying the local measurement
        // file entirely.
        if (checkSignature && !MeasurementFiles.isMeasurementValid(context, measurement)) {
            WarningDialogs.createImageTamperedDialog(context).show();
            return false;
        }

        return true;
    }
}
