/*
 * Routes the app at startup. On a fresh creation it can wipe all data, then runs migrations,
 * records first-launch or upgrade state, runs backups and temp cleanup, and picks the main menu,
 * onboarding or registration from the "registration_completed" and "intro_completed" preferences.
 * The launching flag makes the start methods ignore further calls until onActivityResult clears
 * it. Onboarding and registration are started for a result, so this activity stays to react to
 * them. The main menu replaces it.
 */
package ee.almemex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import ee.almemex.db.MeasurementDatabaseHelper;
import ee.almemex.inject.BaseInjector;
import ee.almemex.migration.AppUpgrader;
import ee.almemex.migration.MigrationHelper;
import ee.almemex.onboarding.OnboardingActivity;
import ee.almemex.registration.RegistrationActivity;
import ee.almemex.tutorial.TutorialManager;
import ee.almemex.util.AppLog;
import ee.almemex.util.DbBackup;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.StoragePaths;

import java.io.File;

/**
 * The initial launcher activity which redirects to other relevant activities.
 */
public class LauncherActivity extends BaseActivity {

    /**
     * Set by each start method and cleared on every activity result; while true, further start
     * calls return early.
     */
    private boolean launching = false;
    /**
     * Copied from the incoming intent and forwarded to MainMenu as "is_restart".
     */
    private boolean isRestart = false;
    /**
     * Forwarded to MainMenu as "alert_message" only when non-null.
     */
    private String alertMessage;
    private Context context = this;

    private void cleanTempFiles() {
        // Cleanup needs both read and write storage permission; without either it does nothing.
        if (!DeviceUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                || !DeviceUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        // Runs on its own thread so scanning the temporary directory does not hold up startup.
        new Thread("TmbtrCleanTemp") {
            @Override
            public void run() {
                File tmpDir = new File(StoragePaths.getTemporaryImagesDir(context));
                if (!tmpDir.exists()) {
                    return;
                }

                // delete temporary files older than 30 minutes
                for (File tmpFile : tmpDir.listFiles()) {
                    // 30 * 60 * 1000 is 1,800,000 ms; only plain files older than that are
                    // deleted, and subdirectories are left alone.
                    if (!tmpFile.isDirectory() && System.currentTimeMillis() - tmpFile.lastModified() > 30 * 60 * 1000) {
                        if (tmpFile.exists()) {
                            AppLog.logDebug("deleting: " + tmpFile.getName());
                            tmpFile.delete();
                        }
                    }
                }
            }
        }.start();
    }

    private void startOnboarding() {
        if (launching) {
            return;
        }

        launching = true;
        // Request code 1 identifies onboarding in onActivityResult.
        startActivityForResult(new Intent(context, OnboardingActivity.class), 1);
    }

    private void startMainMenu() {
        if (launching) {
            return;
        }

        launching = true;
        Intent menuIntent = new Intent(context, MainMenu.class);
        if (alertMessage != null) {
            menuIntent.putExtra("alert_message", alertMessage);
        }
        if (isRestart) {
            menuIntent.putExtra("is_restart", true);
        }

        startActivity(menuIntent);
        // Finishing here keeps the launcher off the back stack once the menu is open.
        finish();
    }

    private void startRegistration() {
        startRegistrationWithPassphrase(null);
    }

    private void startRegistrationWithPassphrase(String companyPassphrase) {
        if (launching) {
            return;
        }

        launching = true;
        Intent registrationIntent = new Intent(context, RegistrationActivity.class);
        if (companyPassphrase != null) {
            registrationIntent.putExtra("company_passphrase", companyPassphrase);
        }

        // Request code 2 identifies registration; the passphrase extra is added only when one was
        // given.
        startActivityForResult(registrationIntent, 2);
    }


    @SuppressLint("ApplySharedPref")
    public void clearAllData() {
        // delete database
        context.deleteDatabase("PictureDB");
        // Opens the measurement database through its helper right after the deletion above.
        new MeasurementDatabaseHelper(context).getReadableDatabase();

        // delete shared preferences
        for (Integer deviceId : BaseInjector.component().profileRepository().getProfileIds(context)) {
            PreferencesProvider.getPreferencesForId(context, deviceId).edit().clear().commit();
            PreferencesProvider.getPreferencesById(context, deviceId).edit().clear().commit();
        }
        PreferencesProvider.getDefaultPreferences(context).edit().clear().commit();
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first so that the start method chosen below is not blocked by the earlier
        // launch.
        launching = false;
        switch (requestCode) {
            // company passphrase
            case 2: {
                if (resultCode == RESULT_OK) {
                    startMainMenu();
                } else {
                    finish();
                }
                break;
            }

            // onboarding
            case 1: {
                // Onboarding result codes 1 and 2 both continue to registration without a
                // passphrase; any other result closes the app's entry point.
                if (resultCode == 1 || resultCode == 2) {
                    startRegistration();

                } else {
                    finish();
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the routing has already run, so nothing below is repeated.
        if (savedInstanceState != null) {
            return;
        }

        if (getIntent().getBooleanExtra("unregister", false)) {
            clearAllData();
        }

        MigrationHelper.migrate(context);

        SharedPreferences prefs = PreferencesProvider.getDefaultPreferences(context);
        boolean firstLaunch = prefs.getBoolean("first_launch", true);
        int versionCode = DeviceUtils.getVersionCode(context);
        int currentVersion = prefs.getInt("app_version", 0);
        // Example: a stored 41 with an installed 42 counts as an upgrade; a first launch never
        // counts as one.
        boolean upgrade = !firstLaunch && (currentVersion != versionCode);

        // A first launch records the current version code both as the running and as the installed
        // version.
        if (firstLaunch) {
            prefs.edit().putBoolean("first_launch", false)
                    .putInt("app_version", versionCode)
                    .putInt("install_version_code", versionCode)
                    .apply();

        } else if (upgrade) {
            TutorialManager.clearState(context);
            AppUpgrader.upgradeAppData(context);
        }

        // reset tutorial manager
        TutorialManager.getInstance(context).setCurrent(null);

        // run scheduled backup if needed
        DbBackup.runScheduledBackups(context);

        cleanTempFiles();

        // remove external database
        PictureFiles.getExternalDatabaseFile().delete();

        Intent intent = getIntent();
        Uri data = intent.getData();
        String companyPassphrase = null;
        if (data != null) {
            // The deep link's companyPassphrase query parameter, when present, is used only by the
            // intro-done, not-registered branch below.
            String companyPassphrase1 = data.getQueryParameter("companyPassphrase");
            companyPassphrase = companyPassphrase1 != null ? companyPassphrase1 : companyPassphrase;
        }

        if (intent.getBooleanExtra("is_restart", false)) {
            isRestart = true;
        }

        // The branches cover every combination of the two flags, with registration_completed
        // taking precedence over intro_completed.
        if (prefs.getBoolean("registration_completed", false)) {
            startMainMenu();

        } else if (!prefs.getBoolean("intro_completed", false) && !prefs.getBoolean("registration_completed", false)) {
            startOnboarding();
            launching = true;
        } else if (prefs.getBoolean("intro_completed", false) && !prefs.getBoolean("registration_completed", false)) {
            startRegistrationWithPassphrase(companyPassphrase);
            launching = true;
        } else {
            throw new IllegalStateException("Invalid state launcher state");
        }

    }

}
