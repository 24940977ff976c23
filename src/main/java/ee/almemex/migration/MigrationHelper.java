/*
 * Runs one-time upgrades of stored settings when the app starts after an update. migrate reads the
 * stored app version from the default preferences and runs, in ascending order, each step whose
 * threshold is above that version. A missing first_launch flag counts as a first launch, so every
 * step is skipped. Most steps walk every profile id from the injected profile repository and
 * rewrite that profile's preferences. Writes use commit, hence the lint suppression, except in
 * migrateFeatures and migrateCompanyName, which use apply.
 */
package ee.almemex.migration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import ee.almemex.features.FeatureCodes;
import ee.almemex.inject.Injector;
import ee.almemex.util.IntListPrefsKt;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.ProfileRepository;
import ee.almemex.util.features.Feature;

import java.util.List;

@SuppressLint("ApplySharedPref")
public class MigrationHelper {

    public static void migrate(Context context) {
        SharedPreferences defaultPreferences = PreferencesProvider.getDefaultPreferences(context);
        // On a first launch, or with no flag stored, there is no older data, so nothing runs.
        if (defaultPreferences.getBoolean("first_launch", true)) return;
        int currentVersion = defaultPreferences.getInt("app_version", 0);
        // A stored version of 0 runs every step; for example, 260 skips the first two steps and
        // runs only migrateFeatures and migrateCompanyName.
        if (currentVersion < 249) {
            migrateAccounts(context, defaultPreferences);
        }
        if (currentVersion < 250) {
            migrateReferenceType(context);
        }
        if (currentVersion < 278) {
            migrateFeatures(context);
        }
        if (currentVersion < 293) {
            migrateCompanyName(context);
        }
    }

    private static void migrateAccounts(Context context, SharedPreferences defaultPreferences) {
        ProfileRepository repository = Injector.component().profileRepository();
        List<Integer> usersIds = repository.getProfileIds(context);
        // Profile 0 is only a candidate for removal when at least one other id is listed beside
        // it.
        if (usersIds.size() > 1 && usersIds.contains(0)) {
            SharedPreferences preferences = PreferencesProvider.getPreferencesById(context, 0);
            // True only when the key exists but holds a null value; an absent key does not count.
            boolean noAuthToken = preferences.contains("auth_token") &&
                    preferences.getString("auth_token", null) == null;
            boolean isPersonal = preferences.getBoolean("is_personal", false);
            if (noAuthToken && isPersonal) {
                // If profile 0 is current, the first nonzero id in list order becomes current
                // before the delete; 1 stays as the fallback if none is found.
                if (repository.getCurrentId(context) == 0) {
                    int id = 1;
                    for (int userId : usersIds) {
                        if (userId != 0) {
                            id = userId;
                            break;
                        }
                    }
                    repository.setCurrentId(context, id);
                }
                repository.deleteProfile(context, 0);
            }
        } else {
            boolean personalAccountSetUp = defaultPreferences.getBoolean("registration_completed", false);
            // With a single profile and registration not completed, profile 0 and the account keys
            // in the default preferences are removed.
            if (usersIds.size() == 1 && !personalAccountSetUp) {
                repository.deleteProfile(context, 0);
                defaultPreferences.edit()
                        .remove("current_account")
                        .remove("accounts")
                        .commit();
            }
        }
    }

    private static void migrateReferenceType(Context context) {
        Injector injector = Injector.component();
        List<Integer> ids = injector.profileRepository().getProfileIds(context);
        for (int id: ids) {
            SharedPreferences preferences = PreferencesProvider.getPreferencesById(context, id);
            // Only profiles still holding the old key are rewritten, and the key is removed, so
            // running again changes nothing.
            if (preferences.contains("useReference")) {
                boolean refTypePhone = preferences.getBoolean("useReference", true);
                // The old flag is stored inverted as the new type: 0 when set, 1 when not
                int type = refTypePhone ? 0 : 1;
                preferences.edit()
                        .putInt("last_used_ref_type", type)
                        .remove("useReference")
                        .commit();
            }
        }
    }

    public static void migrateFeatures(Context context) {
        ProfileRepository repository = Injector.component().profileRepository();
        List<Integer> usersIds = repository.getProfileIds(context);
        for (int id: usersIds) {
            SharedPreferences preferences = PreferencesProvider.getPreferencesById(context, id);
            // Stored feature codes are turned into Feature objects, and each one gets a true
            // boolean under its own key.
            List<Integer> featureCodes = IntListPrefsKt.readIntList(preferences, "features_enabled");
            List<Feature> features = FeatureCodes.toFeatures(featureCodes);
            // The editor comes from getPreferencesForId, a different lookup from the
            // getPreferencesById call the codes were read from.
            SharedPreferences.Editor editor = PreferencesProvider.getPreferencesForId(context, id).edit();
            for (Feature feature: features) {
                editor.putBoolean(feature.getKey(), true);
            }
            // apply saves in the background, unlike the commit calls in the other steps.
            editor.apply();
        }
    }

    private static void migrateCompanyName(Context context) {
        SharedPreferences defaults = PreferencesProvider.getDefaultPreferences(context);
        boolean registrationCompleted = defaults.getBoolean("registration_completed", false);
        // Skipped entirely until registration is completed.
        if (!registrationCompleted) return;
        // Unlike the other steps, this one touches only the preferences returned by
        // getPreferences, not each profile id.
        SharedPreferences preferences = PreferencesProvider.getPreferences(context);
        if (preferences.contains("user_name")) {
            preferences.edit()
                    .putString("company_name", preferences.getString("user_name", ""))
                    .remove("user_name")
                    .apply();
        }
    }

}
