/*
 * Presents one settings page per measurement type as swipeable tabs and returns the settings of
 * the visible page as a "measurement" result. onCreate reads the intent extras and builds the list
 * of type codes, and the pager adapter maps each tab position to a code through that list;
 * titleForType and createFragment turn a code into a tab label and a fragment. On save, the
 * fragment at the current position is asked for its settings, and the type is stored in
 * preferences for the next opening. A log detection tied to the detection_id extra is then marked
 * suspended. Back and save pass through the current tutorial, which can block them.
 */
package ee.almemex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.jni.LogDetector;
import ee.almemex.locale.LocaleHelper;
import ee.almemex.migration.RenameNoticeHelper;
import ee.almemex.models.Measurement;
import ee.almemex.settings.ContourSettingsFragment;
import ee.almemex.settings.DiameterSettingsFragment;
import ee.almemex.settings.LazyInflateFragment;
import ee.almemex.settings.ManualSettingsFragment;
import ee.almemex.settings.PileSettingsFragment;
import ee.almemex.settings.PileWithCullsSettingsFragment;
import ee.almemex.settings.TruckSettingsFragment;
import ee.almemex.tutorial.TutorialBase;
import ee.almemex.tutorial.TutorialManager;
import ee.almemex.types.MeasurementTypes;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.ViewUtils;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;

import java.util.ArrayList;
import java.util.List;

public class SuperSettingsActivity extends FragmentActivity {
    /**
     * Fragments are created in getItem but recorded in instantiateItem, because the base
     * FragmentPagerAdapter reuses a fragment the FragmentManager already holds, for example after
     * recreation, and only instantiateItem returns the instance actually shown.
     */
    class SettingsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        /**
         * Live fragments keyed by tab position; entries leave in destroyItem, so fragmentAt
         * returns null for a page not currently instantiated.
         */
        SparseArray<LazyInflateFragment> fragments = new SparseArray<>();

        public SettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public LazyInflateFragment getItem(int position) {
            int type = typeAt(position);
            LazyInflateFragment f = createFragment(type);
            // Each fragment gets its own Bundle built from the activity's extras, so it reads the
            // same measurement and mode the screen was opened with.
            Bundle extras = new Bundle(intent.getExtras());
            f.setArguments(extras);
            return f;
        }

        public LazyInflateFragment fragmentAt(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return settingsTypes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int type = typeAt(position);
            return titleForType(type);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object f = super.instantiateItem(container, position);
            fragments.put(position, (LazyInflateFragment) f);
            return f;
        }
    }

    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            saveAndFinish();
        }
    }

    /**
     * Hides the soft keyboard on every tab switch so text entry on one page does not stay open
     * over the next.
     */
    class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            ViewUtils.hideKeyboard(SuperSettingsActivity.this);
            super.onPageSelected(position);
        }
    }

    /**
     * Tab order: position i shows the type code at index i, used by getCount, getPageTitle,
     * getItem and saveAndFinish alike.
     */
    private List<Integer> settingsTypes;
    private Context context = this;

    private Intent intent;
    private Measurement measurement;
    private boolean editExisting;

    private boolean pileWithCullsAllowed;
    private boolean manualAllowed;
    private boolean currentTypeOnly;

    /**
     * Stays null unless the intent carries detection_id; null skips the suspension step in
     * saveAndFinish.
     */
    private Long detectionId;
    private ViewPager pager;
    private SettingsPagerAdapter pagerAdapter;
    private TabPageIndicator tabIndicator;
    private TutorialBase adHelper;

    @Override
    protected void attachBaseContext(Context baseContext) {
        // From API 17 the base context is replaced by a locale-wrapped one; older versions have
        // the locale adjusted on the given context instead.
        if (DeviceUtils.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            baseContext = LocaleHelper.wrapContext(baseContext);
        } else {
            LocaleHelper.fixLocaleIfNeeded(baseContext);
        }

        super.attachBaseContext(baseContext);
    }

    /**
     * True when a tutorial is active and its dispatchEvent returned false for the code, meaning
     * the action is blocked.
     */
    private boolean shouldInterceptBack(int event) {
        return adHelper != null && !adHelper.dispatchEvent(this, event);
    }

    @Override
    public void onBackPressed() {
        if (shouldInterceptBack(4002)) {
            return;
        }
        super.onBackPressed();
    }

    private int typeAt(int position) {
        return settingsTypes.get(position);
    }

    private int initialPosition() {
        int defaultType = 1;
        // With no type on the measurement, the type last saved by saveAndFinish is used,
        // defaulting to 1, whose title is the diameter string. The result is a type code, not a
        // tab index; setupPager converts it with positionOf.
        int type = measurement.getType() == null ? PreferencesProvider.getPreferences(context).getInt("lastSettingsType", defaultType) : measurement.getType();
        // A stored type without a tab falls back to 1; for example 8 saved while its feature was
        // on, then the feature turned off.
        return settingsTypes.contains(type) ? type : defaultType;
    }

    /**
     * Must handle every code buildSettingsTypes can add, matching createFragment case for case; an
     * unknown code throws.
     */
    private String titleForType(int type) {
        switch (type) {
            case 4:
                return getString(R.string.measurement_type_coef);
            case 2:
                return getString(R.string.measurement_type_contour);
            case 1:
                return getString(R.string.measurement_type_diameter);
            case 3:
                return getString(R.string.measurement_type_truck);
            case 9:
                return getString(R.string.manual_measurement);
            case 8:
                return getString(R.string.measurement_type_pile_with_culls);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void initAdHelper() {
        adHelper = TutorialManager.getInstance(context).getCurrent();
        if (adHelper != null) {
            adHelper.onViewReady(this, (ViewGroup) findViewById(R.id.layout_content));
        }
    }

    private void setupPager() {
        // The type list has to exist before the adapter is attached, because getCount and
        // getPageTitle read it.
        buildSettingsTypes();

        int initialType = initialPosition();

        pagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        tabIndicator.setViewPager(pager);
        pager.setCurrentItem(positionOf(initialType));
        // Added after the initial setCurrentItem, so the keyboard is hidden only on later page
        // changes.
        pager.addOnPageChangeListener(new PageChangeListener());
        // Keeps up to six pages on either side alive, so with at most seven tabs every page stays
        // instantiated and fragmentAt can find the current one.
        pager.setOffscreenPageLimit(6);
    }

    private LazyInflateFragment createFragment(int type) {
        switch(type) {
            case 4:
                return new PileSettingsFragment();
            case 2:
                return new ContourSettingsFragment();
            case 1:
                return new DiameterSettingsFragment();
            case 3:
                return new TruckSettingsFragment();
            case 8:
                return new PileWithCullsSettingsFragment();
            case 9:
                return new ManualSettingsFragment();
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void saveAndFinish() {
        // Save sends 4001 and back sends 4002; a blocked save does nothing.
        if (shouldInterceptBack(4001)) {
            return;
        }

        int currentPosition = pager.getCurrentItem();
        LazyInflateFragment currentFragment = pagerAdapter.fragmentAt(currentPosition);

        // No recorded fragment at the current position, or null settings from it, leaves the
        // screen open with no result.
        if (currentFragment == null) {
            return;
        }

        Measurement settings = currentFragment.getSettings();
        if (settings == null) {
            return;
        }

        int type = typeAt(currentPosition);
        // Lets initialPosition reopen on this type when the next measurement carries none.
        PreferencesProvider.getPreferences(context).edit().putInt("lastSettingsType", type).apply();

        Intent data = new Intent();
        data.putExtra("measurement", settings);
        setResult(RESULT_OK, data);
        finish();

        // Runs after finish(), which only schedules the close; the detector for the detection_id
        // extra is marked suspended.
        if (detectionId != null) {
            LogDetector.getInstance(detectionId).setInitialSuspended(true);
        }
    }

    public void onSaveClicked() {
        saveAndFinish();
    }

    private void buildSettingsTypes() {
        boolean hasType = measurement.getType() != null;
        // Editing an existing measurement, or asking for the current type only when one is set,
        // yields a single tab of the measurement's type. Otherwise the default types are used,
        // with 8 and 9 appended only when their features are enabled.
        if (editExisting || (currentTypeOnly && hasType)) {
            settingsTypes = new ArrayList<>();
            settingsTypes.add(measurement.getType());
        } else {
            settingsTypes = MeasurementTypes.getDefaultTypes();

            if (pileWithCullsAllowed) {
                settingsTypes.add(8);
            }

            if (manualAllowed) {
                settingsTypes.add(9);
            }

            if (editExisting) {
                int type = measurement.getType();
                if (!settingsTypes.contains(type)) {
                    settingsTypes.add(type);
                }
            }
        }

    }

    private void checkDetectionLog() {
        // Starts detection for the detection_id extra only when requires_log_detection is set and
        // the detector is not already busy, so a running detection is not restarted.
        if (getIntent().getBooleanExtra("requires_log_detection", false)) {
            LogDetector detector = LogDetector.getInstance(getIntent().getLongExtra("detection_id", -1));
            if (!detector.isBusy()) {
                detector.startDetection();
            }
        }
    }

    private int positionOf(int type) {
        // Linear search from type code to tab index; a code missing from the list throws.
        for (int i = 0; i < settingsTypes.size(); i += 1) {
            if (settingsTypes.get(i) == type) {
                return i;
            }
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1 is Window.FEATURE_NO_TITLE, requested before setContentView as the platform requires.
        requestWindowFeature(1);
        setContentView(R.layout.activity_super_settings);
        // initAdHelper looks up layout_content, so it must run after setContentView.
        initAdHelper();

        intent = getIntent();
        MeasureMode mode = (MeasureMode) intent.getSerializableExtra("measure_intention");
        measurement = (Measurement) intent.getSerializableExtra("measurement");

        // Any other mode, a missing extra included, counts as not editing.
        editExisting = mode == MeasureMode.EDIT_EXISTING;

        if (intent.hasExtra("detection_id")) {
            detectionId = intent.getLongExtra("detection_id", -1);
        }

        pileWithCullsAllowed = FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.PILE_WITH_CULLS);
        manualAllowed = FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.MANUAL_MEASUREMENT);
        currentTypeOnly = getIntent().getBooleanExtra("current_measurement_type_only", false);
        getIntent().getBooleanExtra("settings_on_start_of_measurement", false);

        pager = (ViewPager) findViewById(R.id.pager);
        tabIndicator = (TabPageIndicator) findViewById(R.id.cstm_indicator);
        View saveButton = findViewById(R.id.rl_save_button);

        // All extras are read first because setupPager depends on measurement and the three flags.
        checkDetectionLog();
        setupPager();
        saveButton.setOnClickListener(new SaveClickListener());

        // Sends the opening code 4000 to the current tutorial, if any.
        shouldInterceptBack(4000);

        final View content = findViewById(android.R.id.content);
        // Waits for the first layout so the tab indicator is measured before the rename notice
        // helper gets it, the contour tab's index (type 2) and the tab count; indexOf gives -1
        // when type 2 has no tab.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                RenameNoticeHelper helper = new RenameNoticeHelper(context);
                helper.maybeShowRenameNotice(tabIndicator, settingsTypes.indexOf(2), settingsTypes.size());

                // The listener removes itself so the notice check runs only once; the older method
                // name covers APIs below 16.
                ViewTreeObserver observer = content.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    observer.removeOnGlobalLayoutListener(this);
                } else {
                    observer.removeGlobalOnLayoutListener(this);
                }
            }
        });
    }
}
