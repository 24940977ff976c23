/*
 * Runs the app's upgrade paths against a registered account and checks what each one leaves
 * behind: renamed preference keys, flags set in the default preferences, pictures moved from the
 * old external folder, and built-in catalog rows renamed after a locale change. The setup commits
 * first_launch false and registration_completed true, so each test starts from an app that has
 * already been set up. Every write uses commit rather than apply, so the values are on disk before
 * the migration code reads them.
 */
package ee.almemex.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import ee.almemex.NewProcess;
import ee.almemex.inject.Injector;
import ee.almemex.migration.AppUpgrader;
import ee.almemex.migration.MigrationHelper;
import ee.almemex.migration.ScopedStorageMigration;
import ee.almemex.models.Measurement;
import ee.almemex.util.IntListPrefsKt;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.ProfileRepository;
import ee.almemex.util.StoragePaths;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MigrationsTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private ProfileRepository accounts;
    private SharedPreferences defaults;

    @Before
    public void registeredAccount() {
        accounts = Injector.component().profileRepository();
        // updateProfile returns the profile id, which is then made the current account.
        accounts.setCurrentId(context, accounts.updateProfile(context, "t", "e@x.ee", "user", null, false, null));
        defaults = PreferencesProvider.getDefaultPreferences(context);
        // commit writes synchronously, so the migrations see these flags at once.
        defaults.edit().putBoolean("first_launch", false).putBoolean("registration_completed", true).commit();
    }

    @Test
    public void legacyPreferencesAreMovedToTheirNewKeys() {
        // Recording the old version 240 makes migrate run the steps that convert legacy keys.
        defaults.edit().putInt("app_version", 240).commit();
        SharedPreferences account = PreferencesProvider.getPreferencesById(context, 0);
        account.edit().putBoolean("useReference", false).putString("user_name", "Forest OU").commit();
        // The feature list is stored with the int-list helper and holds entries 1 and 999.
        IntListPrefsKt.writeIntList(account.edit(), "features_enabled", Arrays.asList(1, 999)).commit();

        MigrationHelper.migrate(context);

        assertEquals(1, account.getInt("last_used_ref_type", -1));
        assertFalse(account.contains("useReference"));
        assertEquals("Forest OU", account.getString("company_name", null));
        // The stored feature list switches log_assortment on for account id 0.
        assertTrue(PreferencesProvider.getPreferencesForId(context, 0).getBoolean("log_assortment", false));
    }

    @Test
    public void upgradeMarksScopedStorageMigrationAndStoresVersion() {
        Measurement m = new Measurement();
        m.setDeleted(0);
        // A stored measurement gives upgradeAppData existing data to mark for migration.
        Injector.component().measurementStore().save(m, false);

        AppUpgrader.upgradeAppData(context);

        assertTrue(ScopedStorageMigration.Companion.isMigrationPending(context));
        assertTrue(defaults.getBoolean("show_pile_mtype_rename_notification", false));
        // upgradeAppData stores a positive app version after running.
        assertTrue(defaults.getInt("app_version", 0) > 0);
    }

    @Test
    public void scopedStorageMigrationMovesPicturesAndKeepsTheMeasurement() throws Exception {
        File legacy = new File(Environment.getExternalStorageDirectory(), "TimberResults");
        File picture = new File(legacy, "Inventory/pic.jpg");
        picture.getParentFile().mkdirs();
        assertTrue(picture.createNewFile());
        assertTrue(new File(legacy, "report.csv").createNewFile());
        Measurement m = new Measurement();
        m.setGroupId(0);
        m.setPictureName("pic");
        m.setExtension("jpg");
        m.setDeleted(0);
        Injector.component().measurementStore().save(m, false);

        // With a companion app installed the result files stay and each picture is moved alone.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "ee.almemex.counter";
        // Installing this package through the shadow package manager selects the branch in which
        // result files stay and each picture is moved by itself.
        shadowOf(context.getPackageManager()).installPackage(companion);

        new ScopedStorageMigration(context, null).start();
        // The migration runs in the background, so the test waits until it sets its completed flag
        // in the default preferences.
        NewProcess.await(() -> defaults.getBoolean("is_scoped_storage_migration_completed", false), () -> { });
        // Runs whatever the migration posted to the main looper before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        String root = StoragePaths.getStorageRoot(context);
        Measurement moved = Injector.component().measurementStore().get(m.getMeasurementId());
        assertEquals(Integer.valueOf(0), moved.getDeleted());
        // The measurement's drive path now points at the new storage root, and its picture sits
        // under that root at the same relative path.
        assertEquals(root, moved.getDrivePath());
        assertTrue(new File(root + "Inventory/pic.jpg").exists());
        assertFalse(picture.exists());
        assertTrue(new File(legacy, "report.csv").exists());
        assertFalse(ScopedStorageMigration.Companion.isMigrationPending(context));
    }

    @Test
    public void localeChangeRenamesTheDefaultCatalogRows() {
        // Inserts ids 1 to 10 as wood types, 1 to 5 as wood qualities and 1 to 3 as cull types,
        // all named "old", so the locale listener has rows to rename.
        for (int id = 1; id <= 10; id++) {
            ContentValues row = new ContentValues();
            row.put("_id", id);
            row.put("name", "old");
            context.getContentResolver().insert(MyContentProvider.woodTypeUri, row);
            if (id <= 5) context.getContentResolver().insert(MyContentProvider.woodQualityUri, row);
            if (id <= 3) context.getContentResolver().insert(MyContentProvider.cullTypeUri, row);
        }

        Injector.component().localeChangeListener().initialize(context);

        Cursor c = context.getContentResolver().query(MyContentProvider.cullTypeUri, new String[] {"name"}, "_id = 1", null, null);
        c.moveToFirst();
        // Cull type 1 gets the same built-in name, "Rot", that the store test reads from its
        // defaults.
        assertEquals("Rot", c.getString(0));
        c.close();
        c = context.getContentResolver().query(MyContentProvider.woodTypeUri, new String[] {"name"}, "_id = 10", null, null);
        c.moveToFirst();
        assertEquals("Mixed", c.getString(0));
        c.close();
    }
}
