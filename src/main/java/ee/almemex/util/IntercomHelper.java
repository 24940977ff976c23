/*
 * Wraps the Intercom SDK. On API 21 and above it initializes the client, hides the launcher and
 * registers the device as an identified user. Below API 21, every method returns immediately. The
 * user id is "Device - " plus DeviceUtils' device identifier.
 */
package ee.almemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import android.app.Application;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

public class IntercomHelper {

    public static boolean isIntercomSupported() {
       // Every other method checks this first, so Intercom.client() is never reached on older
       // devices.
       return DeviceUtils.getSdkVersion() >= 21;
    }

    public static void initializeIntercom(Application context) {
        if (!isIntercomSupported()) {
            return;
        }

        Context appContext = context.getApplicationContext();

        Intercom.initialize(context, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
        if (!TextUtils.isEmpty("")) {
            Intercom.client().setUserHash("");
        }
        // The launcher starts hidden; showLauncher is the only call that makes it visible.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        String deviceId = DeviceUtils.getDeviceIdentifier(appContext);
        String accountNumber = "Device - " + deviceId;
        Registration registration = Registration.create().withUserId(accountNumber);
        SharedPreferences prefs = PreferencesProvider.getDefaultPreferences(appContext);
        // An email is attached only when the default preferences mark registration complete and
        // the user preferences hold a non-null email.
        boolean registrationCompleted = prefs.getBoolean("registration_completed", false);
        if (registrationCompleted) {
            SharedPreferences userPrefs = PreferencesProvider.getPreferences(appContext);
            String email = userPrefs.getString("email", null);
            if (email != null) {
                registration.withEmail(email);
            }
        }
        Intercom.client().registerIdentifiedUser(registration);
    }

    public static void hideLauncher() {
        if (!isIntercomSupported()) {
            return;
        }

        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
    }

    public static void showLauncher() {
        if (!isIntercomSupported()) {
            return;
        }

        Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
    }
}
