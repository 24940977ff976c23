/*
 * Robolectric tests that launch SuperSettingsActivity with an intent carrying a Measurement copy
 * and flags, wait for its pager pages to finish inflating, type into one page's fields and click
 * that page's Save button. A successful save finishes the activity with RESULT_OK and the updated
 * Measurement in the result intent's "measurement" extra. When validation blocks saving, the
 * activity stays open and save returns null. Some tests also check what the save stored in shared
 * preferences, and feature overrides are set before each test because later tests look up the
 * pile-with-culls and manual pages.
 */
package ee.almemex.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import ee.almemex.NewProcess;
import ee.almemex.R;
import ee.almemex.SuperSettingsActivity;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.inject.Injector;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.models.Species;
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
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen opened as the measuring screen opens it: the launching intent's extras with
 * a copy of the Measurement; each form filled and saved through its own Save button.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperSettingsActivityTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private SuperSettingsActivity activity;

    /**
     * Runs before each test, so the overrides are in place before open builds the activity.
     * PILE_WITH_CULLS and MANUAL_MEASUREMENT go in the second list.
     */
    @Before
    public void featuresOn() {
        FeatureRegistry.INSTANCE.setFeatureOverrides(new FeatureOverrides(Collections.emptyList(),
                Arrays.asList(CoreFeature.PILE_WITH_CULLS, CoreFeature.MANUAL_MEASUREMENT)));
    }

    /**
     * Builds a bare measurement with only a type and a picture name. The type decides which
     * settings tab is selected first, or the only one shown when editing.
     */
    private static Measurement measurement(Integer type) {
        Measurement m = new Measurement();
        m.setType(type);
        m.setPictureName("pile_1");
        return m;
    }

    /**
     * The extra keys must match what the activity reads. setup() drives it through create, start
     * and resume before settle waits for the pages.
     */
    private void open(Measurement m, MeasureMode mode) {
        Intent intent = new Intent(context, SuperSettingsActivity.class);
        intent.putExtra("measurement", m.copy());
        intent.putExtra("measure_intention", mode);
        intent.putExtra("requires_log_detection", false);
        intent.putExtra("settings_on_start_of_measurement", false);
        activity = Robolectric.buildActivity(SuperSettingsActivity.class, intent).setup().get();
        settle();
    }

    /** Lets the pages inflated in the background arrive: no page still shows its progress bar. */
    private void settle() {
        // Retries the condition with the main looper idled between tries. A fragment with no view
        // yet counts as settled. The final idle runs work posted by the last page to finish.
        NewProcess.await(() -> activity.getSupportFragmentManager().getFragments().stream().allMatch(f -> f.getView() == null
                || f.getView().findViewById(R.id.inflateProgressbar).getVisibility() == View.GONE),
                () -> shadowOf(Looper.getMainLooper()).idle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Casts without checking, so id must name an EditText inside root.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Clicks Save and waits. If the activity is not finishing, the form refused to save and null
     * is returned; otherwise the result code must be RESULT_OK and the saved Measurement is read
     * from the result intent.
     */
    private Measurement save(View root) {
        root.findViewById(R.id.btn_save).performClick();
        settle();
        ShadowActivity shadow = shadowOf(activity);
        if (!activity.isFinishing()) return null;
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return (Measurement) shadow.getResultIntent().getSerializableExtra("measurement");
    }

    private SharedPreferences prefs() {
        // The same preferences the activity writes, such as lastSettingsType and lastUsedCoef.
        return PreferencesProvider.getPreferences(context);
    }

    @Test
    public void aTabPerTypeAndOnlyItsOwnWhenEditing() {
        // A new type-2 measurement gets 6 tabs, with index 1 selected.
        open(measurement(2), MeasureMode.SAVE_WITHOUT_MEASURING);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals("contour tab first shown", 1, pager.getCurrentItem());

        // An existing type-4 measurement, filled in like a stored one with pile, group, reference
        // and detector, opened for editing shows a single tab.
        Measurement saved = measurement(4);
        Pile pile = new Pile();
        pile.setTimberTypeId(1);
        saved.piles = new Pile[]{pile};
        saved.setGroupId(1);
        saved.setRefType(0);
        saved.setReferenceSize(1.0);
        saved.setDetectorId(0);
        open(saved, MeasureMode.EDIT_EXISTING);
        pager = activity.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void contourFormSavesMeasurementAndRemembersType() {
        open(measurement(2), MeasureMode.SAVE_WITHOUT_MEASURING);
        View root = page(ContourSettingsFragment.class).getView();
        // Entries 120, 400 and 65 are saved as 1.2, 4.0 and 0.65, each divided by 100.
        type(root, R.id.ed_ref_size1, "120");
        type(root, R.id.ed_log_length1, "400");
        type(root, R.id.ed_coef, "65");

        Measurement saved = save(root);
        assertNotNull(saved);
        assertEquals(Integer.valueOf(2), saved.getType());
        assertEquals(1.2, saved.getReferenceSize(), 1e-9);
        assertEquals(4.0, saved.piles[0].getLogLength(), 1e-9);
        assertEquals(0.65, saved.piles[0].getCoefficient(), 1e-9);
        // Saving also remembers type 2 and coefficient 0.65 as the last used ones.
        assertEquals(2, prefs().getInt("lastSettingsType", -1));
        assertEquals(0.65f, prefs().getFloat("lastUsedCoef", 0), 1e-6);
    }

    @Test
    public void truckFormShowsItsLoadTabsAndExpandsCounts() {
        open(measurement(3), MeasureMode.SAVE_WITHOUT_MEASURING);
        TruckSettingsFragment truck = page(TruckSettingsFragment.class);
        View root = truck.getView();
        ViewPager loads = root.findViewById(R.id.pager);
        // At first only the first load tab has a fragment. After the add button, the pager has two
        // tabs and both have fragments.
        assertEquals("the first load tab is shown", 1, truck.getChildFragmentManager().getFragments().size());

        root.findViewById(R.id.imgbtn_add).performClick();
        settle();
        assertEquals(2, loads.getAdapter().getCount());
        assertEquals(2, truck.getChildFragmentManager().getFragments().size());
        View secondTab = truck.getChildFragmentManager().getFragments().get(1).getView();
        // Plus raises the second tab's count, so that tab is saved as two piles after the first
        // tab's one. The coefficient typed as 60 on every tab becomes 0.6, checked on the last
        // pile.
        secondTab.findViewById(R.id.btn_plus).performClick();
        for (Fragment tab : truck.getChildFragmentManager().getFragments()) {
            type(tab.getView(), R.id.ed_coef, "60");
        }

        Measurement saved = save(root);
        assertNotNull(saved);
        assertEquals(Integer.valueOf(3), saved.getType());
        assertEquals("one pile, then two from the tab counted twice", 3, saved.piles.length);
        assertEquals(0.6, saved.piles[2].getCoefficient(), 1e-9);
    }

    @Test
    public void pileWithCullsNeedsAnAssortmentWhichFillsTypeAndLength() {
        // Assortment 77, with minimum 2 and ratio 5.0, is stored before opening so the assortment
        // spinner can list it at position 1.
        Species spruceLogs = new Species(77, "Spruce logs");
        spruceLogs.setMinimum(2);
        spruceLogs.setRatio(5.0f);
        Injector.component().getAssortmentStore().saveAll(Collections.singletonList(spruceLogs));

        open(measurement(8), MeasureMode.SAVE_WITHOUT_MEASURING);
        View root = page(PileWithCullsSettingsFragment.class).getView();
        type(root, R.id.ed_coef, "70");
        // With no assortment chosen, save is refused and the activity stays open.
        assertNull("no assortment chosen: stays open", save(root));
        assertFalse(activity.isFinishing());

        Spinner assortment = root.findViewById(R.id.spn_assortment);
        // Choosing it selects timber type id 2, and the save below stores assortment 77 with a log
        // length of 5.0.
        assortment.setSelection(1);
        settle();
        assertEquals(2, ((Spinner) root.findViewById(R.id.spn_timber_type)).getSelectedItemId());
        Measurement saved = save(root);
        assertNotNull(saved);
        assertEquals(Integer.valueOf(8), saved.getType());
        assertEquals(Integer.valueOf(77), saved.piles[0].getAssortmentId());
        assertEquals(5.0, saved.piles[0].getLogLength(), 1e-6);
    }

    @Test
    public void manualFormRequiresVolume() {
        open(measurement(9), MeasureMode.SAVE_WITHOUT_MEASURING);
        View root = page(ManualSettingsFragment.class).getView();
        // A length alone is not enough: save returns null and the volume field shows an error.
        // 12.5 is then saved unchanged as the volume.
        type(root, R.id.ed_log_length1, "300");
        assertNull(save(root));
        assertTrue(((EditText) root.findViewById(R.id.ed_volume)).getError() != null);

        type(root, R.id.ed_volume, "12.5");
        Measurement saved = save(root);
        assertNotNull(saved);
        assertEquals(Integer.valueOf(9), saved.getType());
        assertEquals(12.5, saved.getVolume(), 1e-9);
    }

    @Test
    public void coefficientFormSavesReferenceAndLength() {
        open(measurement(4), MeasureMode.SAVE_WITHOUT_MEASURING);
        View root = page(PileSettingsFragment.class).getView();
        // 100 and 250 become 1.0 and 2.5 in the saved measurement.
        type(root, R.id.ed_ref_size1, "100");
        type(root, R.id.ed_log_length1, "250");

        Measurement saved = save(root);
        assertNotNull(saved);
        assertEquals(Integer.valueOf(4), saved.getType());
        assertEquals(1.0, saved.getReferenceSize(), 1e-9);
        assertEquals(2.5, saved.piles[0].getLogLength(), 1e-9);
    }

    @Test
    public void diameterFormSavesReferenceAndLength() {
        open(measurement(1), MeasureMode.SAVE_WITHOUT_MEASURING);
        View root = page(DiameterSettingsFragment.class).getView();
        // 100 and 300 are saved as 1.0 and 3.0, and type 1 is remembered as the last settings
        // type.
        type(root, R.id.ed_ref_size1, "100");
        type(root, R.id.ed_log_length1, "300");

        Measurement saved = save(root);
        assertNotNull(saved);
        assertEquals(Integer.valueOf(1), saved.getType());
        assertEquals(3.0, saved.piles[0].getLogLength(), 1e-9);
        assertEquals(1, prefs().getInt("lastSettingsType", -1));
    }

    @Test
    public void diameterFormSavesAnEditedMeasurementThatHasNoDetector() {
        // An edited measurement with pile, group and reference set but no detector id. Saving
        // without typing keeps the stored length 3.0, and the detector stays null.
        Measurement edited = measurement(1);
        Pile pile = new Pile();
        pile.setTimberTypeId(1);
        pile.setLogLength(3.0);
        edited.piles = new Pile[]{pile};
        edited.setGroupId(1);
        edited.setRefType(0);
        edited.setReferenceSize(1.0);
        open(edited, MeasureMode.EDIT_EXISTING);
        View root = page(DiameterSettingsFragment.class).getView();

        Measurement saved = save(root);
        assertNotNull(saved);
        assertNull(saved.getDetectorId());
        assertEquals(3.0, saved.piles[0].getLogLength(), 1e-9);
    }
}
