/*
 * Runs sync rounds from SyncController against a ReplacementServer and checks what they leave in
 * the content provider tables, the preferences and the feature registry, and how the server's 401
 * and 402 refusals reach the user. connect() gives each test a fresh server and organisation, and
 * registers the device with it. stop() drains outstanding work and then stops the server. A round
 * queues its work on start(), and TestServer.drain() finishes that work by four times running an
 * empty task on the default executor and then idling the main looper, so assertions come only
 * after a drain. The private helpers read one column from a table and search a dialog's view tree
 * for a text.
 */
package ee.almemex.sync;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import ee.almemex.NewProcess;
import ee.almemex.R;
import ee.almemex.db.AssortmentLoader;
import ee.almemex.db.MyContentProvider;
import ee.almemex.inject.Injector;
import ee.almemex.models.CustomField;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A sync round against the replacement server: what it fills, and how /hello's refusals reach the user. */
@RunWith(RobolectricTestRunner.class)
public class SyncControllerTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    /**
     * Organisation key from addOrganisation; every server call below addresses the organisation by
     * it, and connect() also hands it to TestServer.connect as the passphrase.
     */
    private String key;

    @Before
    public void connect() throws Exception {
        // start() also points the app at the server's URL through ServerAddress.set, so it must
        // run before the device is connected.
        server = TestServer.start(context);
        key = server.addOrganisation("Birch Ltd", "boss@birch.test");
        // Registers the device, stores the returned profile as current and sets
        // registration_completed, so the rounds below run as a connected account.
        TestServer.connect(context, key);
    }

    @After
    public void stop() throws Exception {
        // Queued executor work is finished first, so no request from this test is still pending
        // when the server is stopped.
        TestServer.drain();
        ReplacementServer.stop();
    }

    @Test
    public void roundFillsCataloguesPreferencesAndFeatures() throws Exception {
        server.setFeatures(key, "custom_fields", "qr_code");
        server.setLiveBuildId(key, 999);
        // a profile the server sends without assortment ids must not stop the others from being saved
        server.addCatalogueEntry(key, "diameter_profiles",
                new JSONObject().put("name", "Firewood").put("wood_characteristic_ids", new JSONArray()));

        new SyncController(context, false, false).start();
        // The round only queues work; the drain runs it and what it posts to the main thread
        // before any table is read.
        TestServer.drain();

        // Each _id lower bound leaves out the rows at or below it (here ids up to 10), so each
        // list compares only the higher-id rows with the server's entries.
        assertEquals(list("Larch"), names(MyContentProvider.woodTypeUri, "name", "_id > 10"));
        assertEquals(list("Grade A"), names(MyContentProvider.woodQualityUri, "name", "_id > 5"));
        assertEquals("finished yards are not kept", list("Main yard"), names(MyContentProvider.storagesUri, "name", "_id > 100"));
        assertEquals(list("Rot"), names(MyContentProvider.cullTypeUri, "name", "_id > 3"));
        assertEquals(list("Larch sawlog"), names(MyContentProvider.woodCharacteristicUri, "name", "_id > 100"));
        // No filter: both profiles must be present in this order, including the one with an empty
        // wood_characteristic_ids array.
        assertEquals(list("Sawlog profile", "Firewood"), names(MyContentProvider.tableDiameterProfilesUri, "name", null));
        // Only the row count of prices is compared, 4 rows.
        assertEquals(4, names(MyContentProvider.priceUri, "package_price", null).size());

        List<String> keys = new ArrayList<>();
        // Keys are read through AssortmentLoader with the injected profile repository, in the
        // order it loads them.
        for (CustomField field : new AssortmentLoader(context, Injector.component().profileRepository()).load()) {
            keys.add(field.getKey());
        }
        assertEquals(list("contract_number", "grade"), keys);

        assertEquals("Birch Ltd", PreferencesProvider.getPreferences(context).getString("company_name", null));
        assertEquals("boss@birch.test", PreferencesProvider.getPreferences(context).getString("email", null));
        assertTrue("nothing paid: a personal quota", PreferencesProvider.getPreferences(context).getBoolean("is_personal", false));
        // The read defaults to -1, so 0 shows the round wrote the value rather than leaving it
        // unset.
        assertEquals(0, PreferencesProvider.getPreferences(context).getInt("remainingImages", -1));
        assertEquals(999, PreferencesProvider.getDefaultPreferences(context).getInt("app_version_server", -1));
        // The server enabled custom_fields and qr_code; POLISH_INTEGRATION was not in that list
        // and reads as off.
        assertTrue(FeatureRegistry.isFeatureEnabled(CoreFeature.CUSTOM_FIELDS));
        assertFalse(FeatureRegistry.isFeatureEnabled(CoreFeature.POLISH_INTEGRATION));
        assertTrue(server.requests().contains("GET /custom_fields"));
    }

    @Test
    public void aBrokenStorageListHidesNoYard() throws Exception {
        // A first, complete round fills the storages table, so the second round has a yard it
        // could hide.
        new SyncController(context, false, false).start();
        TestServer.drain();
        // the next answer lacks a field the app needs in its first entry
        server.catalogue(key, "storages").getJSONObject(0).remove("storage_state");

        // This round receives the storages list whose first entry lacks storage_state.
        new SyncController(context, false, false).start();
        TestServer.drain();

        // The hidden = 0 filter proves Main yard is still visible after the broken answer.
        assertEquals(list("Main yard"), names(MyContentProvider.storagesUri, "name", "_id > 100 AND hidden = 0"));
    }

    @Test
    public void withoutNetworkASilentRoundFinishesAtOnce() {
        // A null active network makes the device read as offline to code that asks
        // ConnectivityManager.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A one-element array lets the lambda set the flag, as locals captured by a lambda must be
        // effectively final.
        boolean[] finished = {false};

        // No drain follows, so the fourth argument, the end-of-round callback, must already have
        // run inside start().
        new SyncController(context, true, false, () -> finished[0] = true).start();

        assertTrue("the caller is told the round ended", finished[0]);
        assertFalse("no round was started", server.requests().contains("GET /hello"));
    }

    @Test
    public void unlinkedDeviceIsStoredAndOffersUnregistering() throws Exception {
        server.unlinkDevices(key);
        // A real activity rather than the application context, so the controller has a screen to
        // show its dialog on.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        new SyncController(screen, true, true).start();
        TestServer.drain();

        // The refusal's code is kept under api_error; the -1 default shows it was written.
        assertEquals(401, PreferencesProvider.getPreferences(context).getInt("api_error", -1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(containsText(dialog.getWindow().getDecorView(), context.getString(R.string.account_error_401_warning)));
        // With _id > 10 the wood type list is empty: the refused round added none of its rows.
        assertTrue("refused lists leave the tables as they were", names(MyContentProvider.woodTypeUri, "name", "_id > 10").isEmpty());
    }

    @Test
    public void paymentDueIsStoredAndShown() throws Exception {
        server.setPaymentDue(key, true);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        new SyncController(screen, true, false).start();
        TestServer.drain();

        assertEquals(402, PreferencesProvider.getPreferences(context).getInt("api_error", -1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // a connected company account, not a personal one
        assertTrue(containsText(dialog.getWindow().getDecorView(), context.getString(R.string.payment_due_warning)));
    }

    /**
     * Depth-first search: a TextView matches when its characters equal the text exactly, a
     * ViewGroup when any child at any depth matches, and any other view gives false.
     */
    private boolean containsText(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Queries one column with the given selection (null: every row) and no sort order, returning
     * values in cursor order; an empty result gives an empty list, and try-with-resources closes
     * the cursor.
     */
    private List<String> names(Uri uri, String column, String selection) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /**
     * A fixed-size list compared element by element, so order matters in each assertEquals on
     * names.
     */
    private static List<String> list(String... values) {
        return java.util.Arrays.asList(values);
    }
}
