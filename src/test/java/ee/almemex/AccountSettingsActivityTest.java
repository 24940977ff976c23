/*
 * Robolectric tests of the account settings screen, each run after signing in a test account and
 * setting feature overrides in open. Each test works a row of the screen through clicks and its
 * popup dialog. It then reads the result back from the views, from the preferences
 * PreferencesProvider returns, or from the measurement formatter in the Injector component.
 */
package ee.almemex;

import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import ee.almemex.inject.Injector;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureOverrides;
import ee.almemex.util.features.FeatureRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Account settings as the main menu's overflow opens them. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {
    /**
     * Clears the app's singletons before each test and waits for its background work afterwards,
     * so no state carries over between tests sharing the JVM.
     */
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private AccountSettingsActivity settings;

    @Before
    public void open() {
        TestAccounts.signIn(context, "Oak Ltd");
        // The overrides are set before buildActivity, so the activity is created with them already
        // in the registry. RANDOM_VALIDATION and COPY_DB share their names with the
        // random-validation row and the database export tested below.
        FeatureRegistry.INSTANCE.setFeatureOverrides(new FeatureOverrides(Collections.emptyList(),
                Arrays.asList(CoreFeature.RANDOM_VALIDATION, CoreFeature.COPY_DB)));
        settings = Robolectric.buildActivity(AccountSettingsActivity.class).setup().get();
    }

    /**
     * Reads a row's value label as a plain string; it throws ClassCastException if the id is not a
     * TextView.
     */
    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Confirms a popup by clicking its popup_positive view, which every dialog these tests open
     * must contain.
     */
    private void confirm(Dialog dialog) {
        dialog.findViewById(R.id.popup_positive).performClick();
    }

    @Test
    public void syncOverWifiOnlyImpliesUploadOverWifiOnly() {
        CheckBox upload = settings.findViewById(R.id.checkboxUploadWifiOnly);
        CheckBox sync = settings.findViewById(R.id.checkboxSyncWifiOnly);
        // Checking sync-over-Wi-Fi forces the upload box on, and clearing upload clears sync in
        // turn. Reading the preference with default true proves that a false was written, not
        // merely left absent.
        sync.setChecked(true);
        assertTrue(upload.isChecked());
        upload.setChecked(false);
        assertFalse(sync.isChecked());
        assertFalse(PreferencesProvider.getDefaultPreferences(context).getBoolean("sync_wifi_only", true));
    }

    @Test
    public void unitSystemThenVolumeUnit() {
        // The unit system is chosen first and the volume unit second. Both results are asserted on
        // the same getUnitSystem value, first 131072 and then 132096.
        settings.findViewById(R.id.statsLayout).performClick();
        Dialog system = ShadowDialog.getLatestDialog();
        ((Spinner) system.findViewById(R.id.spn_dialog_spinner)).setSelection(1);
        confirm(system);
        assertEquals(131072, Injector.component().measurementFormatter().getUnitSystem());
        assertEquals(context.getString(R.string.imperial), text(R.id.textUnitSystemValue));

        settings.findViewById(R.id.layoutUnitPreference).performClick();
        Dialog unit = ShadowDialog.getLatestDialog();
        ((Spinner) unit.findViewById(R.id.spn_dialog_spinner)).setSelection(1);
        confirm(unit);
        assertEquals(132096, Injector.component().measurementFormatter().getUnitSystem());
        assertEquals(context.getString(R.string.board_feet), text(R.id.textUnitPreferenceValue));
    }

    @Test
    public void storageLocationAndRandomValidationPeriod() {
        ((TextView) settings.findViewById(R.id.textStorageLocationValue)).setText("");
        settings.findViewById(R.id.infoLayout).performClick();
        confirm(ShadowDialog.getLatestDialog());
        // OK refreshes the row.
        assertEquals(ee.almemex.util.StorageKt.getStorageLabel(context), text(R.id.textStorageLocationValue));

        settings.findViewById(R.id.layoutRandomValidation).performClick();
        Dialog period = ShadowDialog.getLatestDialog();
        ((EditText) period.findViewById(R.id.ed_period)).setText("20");
        confirm(period);
        assertEquals(20, PreferencesProvider.getPreferences(context).getInt("random_validation_period", 0));
        assertEquals(context.getString(R.string.randomValidationCount, 20), text(R.id.textRandomValidationValue));
    }

    @Test
    public void tenQuickTapsOnTheEmailRowExportTheDatabase() {
        // Nine taps must leave no toast at all; only the tenth triggers the export and its toast.
        for (int i = 0; i < 9; i++) {
            settings.findViewById(R.id.topLayout).performClick();
        }
        assertNull(ShadowToast.getLatestToast());
        settings.findViewById(R.id.topLayout).performClick();
        assertEquals("Database exported", ShadowToast.getTextOfLatestToast());
    }
}
