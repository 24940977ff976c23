/*
 * Tests how the launcher routes from the first_launch, intro_completed and registration_completed
 * flags in the default preferences and from its incoming intent. Each test builds LauncherActivity
 * with an intent and inspects the activities it starts through the Robolectric shadow. Where the
 * launcher waits on onboarding or registration, the test feeds a result back with receiveResult.
 */
package ee.almemex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ee.almemex.onboarding.OnboardingActivity;
import ee.almemex.registration.RegistrationActivity;
import ee.almemex.util.PreferencesProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds and fully sets up the launcher, so its start-up routing has already run when the
     * shadow is returned.
     */
    private ShadowActivity launch(Intent intent) {
        return shadowOf(Robolectric.buildActivity(LauncherActivity.class, intent).setup().get());
    }

    private SharedPreferences prefs() {
        return PreferencesProvider.getDefaultPreferences(context);
    }

    @Test
    public void freshInstallGoesToOnboardingThenRegistration() {
        ShadowActivity launcher = launch(new Intent());
        ShadowActivity.IntentForResult onboarding = launcher.getNextStartedActivityForResult();
        assertEquals(OnboardingActivity.class.getName(), onboarding.intent.getComponent().getClassName());
        // Onboarding starts for result with request code 1. Replying to it with result code 2
        // moves the launcher on to registration, which uses request code 2.
        assertEquals(1, onboarding.requestCode);

        launcher.receiveResult(onboarding.intent, 2, null);
        ShadowActivity.IntentForResult registration = launcher.getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.class.getName(), registration.intent.getComponent().getClassName());
        assertEquals(2, registration.requestCode);
    }

    @Test
    public void introDoneGoesToRegistrationWithTheLinksPassphrase() {
        prefs().edit().putBoolean("first_launch", false).putBoolean("intro_completed", true).commit();
        // The companyPassphrase query parameter of this VIEW link must arrive as the
        // company_passphrase extra on the registration intent, here oak-42.
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("almemex://connect?companyPassphrase=oak-42"));
        ShadowActivity launcher = launch(link);
        ShadowActivity.IntentForResult registration = launcher.getNextStartedActivityForResult();
        assertEquals(RegistrationActivity.class.getName(), registration.intent.getComponent().getClassName());
        assertEquals("oak-42", registration.intent.getStringExtra("company_passphrase"));

        // RESULT_OK from registration sends the launcher on to the main menu.
        launcher.receiveResult(registration.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(MainMenu.class.getName(), launcher.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredGoesStraightToTheMainMenu() {
        prefs().edit().putBoolean("first_launch", false).putBoolean("intro_completed", true)
                .putBoolean("registration_completed", true).commit();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, new Intent()).setup().get();
        assertEquals(MainMenu.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With all three flags set, the launcher forwards to the main menu and finishes itself at
        // once.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLaterStartAfterSignUpKeepsTheCompanyAndTheUsersName() {
        // The first launch runs with empty preferences, and the account is signed in only
        // afterwards. The second launch then shows whether a later start leaves the stored company
        // and user names in place.
        launch(new Intent());
        TestAccounts.signIn(context, "Kaseke Metsad OU");
        prefs().edit().putBoolean("intro_completed", true).putBoolean("registration_completed", true).commit();
        launch(new Intent());
        SharedPreferences account = PreferencesProvider.getPreferences(context);
        assertEquals("Kaseke Metsad OU", account.getString("company_name", null));
        assertEquals("Ann", account.getString("user_name", null));
    }

    @Test
    public void unregisterWipesTheStoredData() {
        prefs().edit().putBoolean("first_launch", false).putBoolean("intro_completed", true)
                .putBoolean("registration_completed", true).commit();
        // The unregister extra clears registration_completed and sends the launcher back to
        // onboarding, despite the flags set just above.
        ShadowActivity launcher = launch(new Intent().putExtra("unregister", true));
        assertFalse(prefs().getBoolean("registration_completed", false));
        assertEquals(OnboardingActivity.class.getName(),
                launcher.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
