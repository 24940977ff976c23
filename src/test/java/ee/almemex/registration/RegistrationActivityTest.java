/*
 * Runs the registration screen against a ReplacementServer started before each test and stopped
 * after it, with AsyncTask work run inline so server calls finish inside the test. Sign-up tests
 * fill the two form pages through fillBothPages; connect tests start the activity with a
 * company_passphrase extra instead. Each test then drains TestServer and checks the organisations
 * and devices the server holds, the account and default preferences, the latest dialog's text, and
 * whether the activity finishes.
 */
package ee.almemex.registration;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import ee.almemex.NewProcess;
import ee.almemex.R;
import ee.almemex.sync.TestServer;
import ee.almemex.util.PreferencesProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up a company and connecting this device to one, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private ReplacementServer server;

    @Before
    public void start() {
        server = TestServer.start(context);
        // Runnable::run as the AsyncTask executor runs each task on the calling thread at the
        // moment it is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stop() throws Exception {
        // Pending server work is drained before the server is stopped.
        TestServer.drain();
        ReplacementServer.stop();
    }

    @Test
    public void signUpCreatesTheCompanyAndConnectsThisDevice() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fillBothPages(activity, "ann@pine.test");

        // The server holds the organisation this sign-up created, and the device registered with
        // it belongs to that organisation.
        ReplacementServer.Organisation company = server.organisations().get(0);
        assertEquals("Pine Ltd", company.name);
        assertEquals("Ann Smith", company.contactPerson);
        assertEquals("ann@pine.test", company.adminEmail);
        ReplacementServer.Device device = server.devices().get(0);
        assertEquals(company, device.organisation);

        // Token and company name go to the account preferences, while registration_completed lives
        // in the default preferences.
        SharedPreferences account = PreferencesProvider.getPreferences(context);
        assertEquals(device.token, account.getString("auth_token", null));
        assertEquals("Pine Ltd", account.getString("company_name", null));
        assertTrue(account.getBoolean("registered_trial", false));
        assertTrue(PreferencesProvider.getDefaultPreferences(context).getBoolean("registration_completed", false));

        Dialog created = ShadowDialog.getLatestDialog();
        assertTrue(text(created.getWindow().getDecorView(), context.getString(R.string.registration_alert_account_created)));
        // The activity finishes with RESULT_OK once the account-created dialog is dismissed and
        // the main looper idles.
        created.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void serverRefusalOfTheSignUpIsShown() throws Exception {
        // An organisation already using the same admin email makes the server refuse the sign-up.
        server.addOrganisation("Other Ltd", "ann@pine.test");
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        fillBothPages(activity, "ann@pine.test");

        // Nothing is added: still one organisation and no devices; the server's message is shown
        // and the screen stays open without registration_completed.
        assertEquals(1, server.organisations().size());
        assertTrue(server.devices().isEmpty());
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Admin email has already been taken"));
        assertFalse(activity.isFinishing());
        assertFalse(PreferencesProvider.getDefaultPreferences(context).getBoolean("registration_completed", false));
    }

    @Test
    public void weakPasswordKeepsTheFirstPage() throws Exception {
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        View page1 = activity.getSupportFragmentManager().findFragmentByTag("page1").requireView();
        type(page1, R.id.ed_name, "Ann Smith");
        type(page1, R.id.ed_email, "ann@pine.test");
        // "secret" is refused where the "Pine-forest-2024" of fillBothPages passes.
        type(page1, R.id.ed_password, "secret");
        page1.findViewById(R.id.button_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Page 2 stays hidden and the password field carries an error.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("page2").isHidden());
        assertNotNull(((EditText) page1.findViewById(R.id.ed_password)).getError());
    }

    @Test
    public void launchLinkConnectsThisDeviceToTheCompany() throws Exception {
        // addOrganisation returns the key used as passphrase; opening the activity with it
        // connects the device without any form input.
        String key = server.addOrganisation("Spruce Ltd", "boss@spruce.test");
        Intent link = new Intent(context, RegistrationActivity.class).putExtra("company_passphrase", key);
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, link).setup().get();
        TestServer.drain();

        ReplacementServer.Device device = server.devices().get(0);
        // The new device belongs to the organisation with that key, and its token and company name
        // are stored as after a sign-up.
        assertEquals(key, device.organisation.key);
        assertEquals(device.token, PreferencesProvider.getPreferences(context).getString("auth_token", null));
        assertEquals("Spruce Ltd", PreferencesProvider.getPreferences(context).getString("company_name", null));
        assertTrue(PreferencesProvider.getDefaultPreferences(context).getBoolean("registration_completed", false));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void wrongPassphraseIsRefused() throws Exception {
        // A passphrase matching no organisation registers no device; the dialog shows the
        // invalid-login text and the connect_account form marks the passphrase field.
        Intent link = new Intent(context, RegistrationActivity.class).putExtra("company_passphrase", "no-such-company");
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, link).setup().get();
        TestServer.drain();

        assertTrue(server.devices().isEmpty());
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.error_invalid_login)));
        View form = activity.getSupportFragmentManager().findFragmentByTag("connect_account").requireView();
        assertEquals(context.getString(R.string.error_wrong_passphrase),
                String.valueOf(((EditText) form.findViewById(R.id.ed_passphrase)).getError()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void expiredLicenceIsRefused() throws Exception {
        String key = server.addOrganisation("Ash Ltd", "boss@ash.test");
        // The organisation exists but its licence is marked expired, so no device is registered
        // and the expired-licence text is shown.
        server.setLicenceExpired(key, true);
        Intent link = new Intent(context, RegistrationActivity.class).putExtra("company_passphrase", key);
        RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class, link).setup().get();
        TestServer.drain();

        assertTrue(server.devices().isEmpty());
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context.getString(R.string.error_licence_expired)));
        assertFalse(activity.isFinishing());
    }

    /**
     * Page 1 is submitted and the looper idled so page 2 comes up, which is asserted before it is
     * filled; the page 2 submit sends the sign-up, and TestServer.drain runs before the caller
     * checks.
     */
    private void fillBothPages(FragmentActivity activity, String email) throws Exception {
        View page1 = activity.getSupportFragmentManager().findFragmentByTag("page1").requireView();
        type(page1, R.id.ed_name, "Ann Smith");
        type(page1, R.id.ed_email, email);
        type(page1, R.id.ed_password, "Pine-forest-2024");
        page1.findViewById(R.id.button_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View page2 = activity.getSupportFragmentManager().findFragmentByTag("page2").requireView();
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("page2").isHidden());
        type(page2, R.id.ed_company_name, "Pine Ltd");
        type(page2, R.id.ed_phone, "+1 202 555 0143");
        page2.findViewById(R.id.b_submit).performClick();
        TestServer.drain();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Depth-first over all descendants regardless of visibility; true on the first TextView whose
     * text contains the string as a substring, not an exact match.
     */
    private static boolean text(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (text(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
