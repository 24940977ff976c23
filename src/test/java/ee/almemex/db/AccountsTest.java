/*
 * Checks the profile repository from the injector together with the account-keyed preferences and
 * upload quota it updates. The first test adds two accounts and makes the first one current so
 * that a saved measurement counts against its quota. It then switches to the second and deletes
 * the first, checking that its measurements, storage rows and token go with it. The second test
 * checks that only listed ids can become current and that clearing all accounts falls back to the
 * tutorial account 0.
 */
package ee.almemex.db;

import android.content.ContentValues;
import android.content.Context;

import ee.almemex.NewProcess;
import ee.almemex.inject.Injector;
import ee.almemex.models.Measurement;
import ee.almemex.models.Record;
import ee.almemex.util.ImageQuota;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.ProfileRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** util.AccountRepository with the per-account preferences and quota it drives. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void addSwitchAndDeleteAccounts() {
        ProfileRepository accounts = Injector.component().profileRepository();
        // updateProfile returns the new account id; it is made current at once so the quota and
        // measurement checks below apply to it.
        int first = accounts.updateProfile(context, "t1", "one@x.ee", "Ann", "Forest OU", true, "EE");
        accounts.setCurrentId(context, first);
        int second = accounts.insertProfile(context, "t2", "two@x.ee", "Bob", "Saw AS", false);
        // Ids come back in insertion order.
        assertEquals(Arrays.asList(first, second), accounts.getProfileIds(context));

        // A new personal account starts with 10 uploads; its own measurements use them up.
        assertEquals(10, ImageQuota.getAvailableImages(context));
        Measurement m = new Measurement();
        m.setAccountId(first);
        m.setVolume(1.0);
        // Uploaded 0 makes this measurement count against the first account's quota, taking it
        // from 10 to 9.
        m.setUploaded(0);
        Injector.component().measurementStore().save(m, false);
        assertEquals(9, ImageQuota.getAvailableImages(context));

        accounts.setCurrentId(context, second);
        Record current = accounts.getCurrentProfile(context);
        assertEquals("Saw AS", current.getCompanyName());
        // The test expects the note field to hold the account's e-mail address.
        assertEquals("two@x.ee", current.getNote());
        // The second account was inserted with false as its last argument, and once current the
        // preferences show is_personal false.
        assertFalse(PreferencesProvider.getPreferences(context).getBoolean("is_personal", true));
        assertTrue(ImageQuota.canUpload(context));

        // Deleting the first account removes its rows too.
        ContentValues storage = new ContentValues();
        storage.put("_id", 3);
        storage.put("account_id", first);
        context.getContentResolver().insert(MyContentProvider.storagesUri, storage);
        accounts.deleteProfile(context, first);
        assertEquals(Arrays.asList(second), accounts.getProfileIds(context));
        assertEquals(0, Injector.component().measurementStore().countMeasurements(true));
        assertEquals(0, context.getContentResolver().query(MyContentProvider.storagesUri, null, null, null, null).getCount());
        // The per-account preferences of the deleted id lose their auth token.
        assertFalse(PreferencesProvider.getPreferencesById(context, first).contains("auth_token"));
    }

    @Test
    public void onlyListedAccountsCanBecomeCurrent() {
        ProfileRepository accounts = Injector.component().profileRepository();
        try {
            // Id 4 was never added, so making it current throws IllegalStateException.
            accounts.setCurrentId(context, 4);
            fail();
        } catch (IllegalStateException expected) {
        }
        // Before any registration the tutorial account 0 is made current.
        accounts.deleteAll(context);
        assertEquals(0, accounts.getCurrentId(context));
        assertTrue(PreferencesProvider.getPreferences(context).getBoolean("is_tutorial_account", false));
    }
}
