package ee.almemex.util;

import android.content.Context;

import androidx.annotation.NonNull;

import ee.almemex.sync.ApiClient;

/**
 * Decides whether synchronizing or uploading is allowed on the current connection, according to
 * current settings.
 */
public class SyncNetworkPolicy {
    public static boolean isSyncAllowed(@NonNull Context context, ApiClient.RequestKind requestKind) {
        // Wi-Fi-only request kinds need Wi-Fi; all others accept any connected network.
        return isConnectionAllowed(context, isWifiOnly(context, requestKind));
    }

    public static boolean isConnectionAllowed(@NonNull Context context, boolean isWifiOnly) {
        if (isWifiOnly)
            return NetworkUtils.isWifiConnected(context);
        else
            return NetworkUtils.isNetworkConnected(context);
    }

    public static boolean isUploadAllowed(@NonNull Context context) {
        return SyncNetworkPolicy.isSyncAllowed(context, ApiClient.RequestKind.UPLOAD);
    }

    /**
     * Check if it would be allowed to upload a measurement, according to the current preferences.
     * This includes checking if the connection is currently available and matching expectations.
     */
    public static boolean canUpload(@NonNull Context context) {
        return SyncNetworkPolicy.isSyncAllowed(context, ApiClient.RequestKind.UPLOAD);
    }

    /**
     * Request kinds other than SYNC and UPLOAD never require Wi-Fi.
     */
    public static boolean isWifiOnly(@NonNull Context context, ApiClient.RequestKind requestKind) {
        boolean isWifiOnly = false;
        // For SYNC, only "sync_wifi_only" counts. For UPLOAD, either flag makes it Wi-Fi only, so
        // a sync restriction also restricts uploads.
        if (requestKind == ApiClient.RequestKind.SYNC) {
            isWifiOnly = PreferencesProvider.getDefaultPreferences(context)
                    .getBoolean("sync_wifi_only", false);
        } else if (requestKind == ApiClient.RequestKind.UPLOAD) {
            // Uploading is Wi-Fi only if either option is set
            if (   PreferencesProvider.getDefaultPreferences(context)
                        .getBoolean("sync_wifi_only", false)
                || PreferencesProvider.getDefaultPreferences(context)
                        .getBoolean("upload_wifi_only", false))
                isWifiOnly = true;
        }
        return isWifiOnly;
    }
}
