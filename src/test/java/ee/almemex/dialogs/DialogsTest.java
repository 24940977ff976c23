/*
 * Builds the shared dialogs over a MainMenu activity that is already set up and checks their text
 * and button actions. The setup signs in an account and starts the menu with is_restart set to
 * true. The message helper reads popup_message from a dialog without showing it, and a dialog is
 * shown only where a click has to run its handler. Follow-up dialogs and started activities are
 * picked up through the Robolectric shadows.
 */
package ee.almemex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;


import ee.almemex.MainMenu;
import ee.almemex.NewProcess;
import ee.almemex.R;
import ee.almemex.locale.LocaleHelper;
import ee.almemex.util.ImageQuota;
import ee.almemex.util.PreferencesProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The shared dialogs, shown over the main menu as sync and settings show them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context app = RuntimeEnvironment.getApplication();
    private MainMenu screen;

    @Before
    public void open() {
        ee.almemex.TestAccounts.signIn(app, "Oak Ltd");
        // setup takes the activity through its lifecycle, so it can serve as the host for each
        // dialog.
        screen = Robolectric.buildActivity(MainMenu.class,
                new Intent(app, MainMenu.class).putExtra("is_restart", true)).setup().get();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.popup_message)).getText().toString();
    }

    @Test
    public void apiErrorsByCode() {
        // With a personal account and 4 images remaining, the 402 dialog shows the remaining
        // count, which is 4.
        PreferencesProvider.getPreferences(app).edit().putBoolean("is_personal", true).commit();
        ImageQuota.setRemainingImages(app, 4);
        assertEquals(app.getString(R.string.you_have_n_measurements, 4),
                message(ErrorDialogs.createErrorDialog(screen, 402)));
        assertEquals(app.getString(R.string.api_error_warning, 500),
                message(ErrorDialogs.createErrorDialog(screen, 500)));

        Dialog unauthorized = ErrorDialogs.createErrorDialog(screen, 401);
        // The dialog is shown before its button is clicked, and the click opens an unregister
        // confirmation as the latest dialog.
        unauthorized.show();
        unauthorized.findViewById(R.id.popup_positive).performClick();
        assertEquals(app.getString(R.string.unregister_confirmation), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void limitExceededOffersTheAccountPageAndCancel() {
        Dialog limit = WarningDialogs.createLimitExceededDialog(screen);
        assertEquals(View.VISIBLE, limit.findViewById(R.id.popup_negative).getVisibility());
        // The positive button starts a view intent, which is read back as the activity's next
        // started activity.
        limit.findViewById(R.id.popup_positive).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void languagePickerSwitchesTheAppLanguage() {
        List<Integer> answers = new ArrayList<>();
        new UnitSpinnerDialog(screen, answers::add).show();
        Dialog picker = ShadowDialog.getLatestDialog();
        Spinner languages = picker.findViewById(R.id.spn_dialog_spinner);
        // The language spinner offers 17 entries.
        assertEquals(17, languages.getCount());
        // The test picks whichever of the first two positions is not selected, so the saved locale
        // really changes.
        int other = languages.getSelectedItemPosition() == 0 ? 1 : 0;
        languages.setSelection(other);
        picker.findViewById(R.id.popup_positive).performClick();

        // 0 tells the settings screen to restart into the saved language.
        assertEquals(Integer.valueOf(0), answers.get(0));
        // The item at the chosen position is the value saved as the app's locale.
        assertEquals(languages.getItemAtPosition(other), LocaleHelper.getSavedLocale(app));
    }
}
