/*
 * Shows one truck-load tab of pile settings: timber type, quality and assortment spinners, a count
 * stepper, a coefficient field and two range inputs for log length and load width. onCreate reads
 * the arguments, which hold a serialized pile, saved load values or neither for a new tab, and
 * onCreateView fills the spinners and then loads the fields from preferences, the pile or the load
 * values. Picking an assortment pushes its values into the type, quality and log length inputs,
 * and a later manual change to one of those inputs can clear the assortment again. The parent
 * fragment receives count and remove events and calls buildPile or getLoadValues to read the tab
 * back.
 */
package ee.almemex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ee.almemex.R;
import ee.almemex.db.AssortmentStore;
import ee.almemex.inject.Injector;
import ee.almemex.models.Pile;
import ee.almemex.models.Species;
import ee.almemex.models.TimberQuality;
import ee.almemex.models.TimberType;
import ee.almemex.repo.WoodQualityRepository;
import ee.almemex.repo.WoodTypeRepository;
import ee.almemex.overlay.LongRangeInput;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.overlay.ShortRangeInput;
import ee.almemex.overlay.TooltipKt;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.ItemAdapter;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.SavedData;
import ee.almemex.util.ViewUtils;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;
import ee.almemex.validation.InputValidator;
import ee.almemex.validation.ValidationError;
import ee.almemex.validation.ValidationResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TruckTabFragment extends Fragment {

    private View rootView;
    private View minusButton;
    private View plusButton;
    private TextView countView;
    public Spinner timberTypeSpinner;
    public Spinner qualitySpinner;
    public Spinner assortmentSpinner;
    public EditText logLength1Field;
    public EditText logLength2Field;
    public EditText coefField;
    public EditText loadWidth1Field;
    public EditText loadWidth2Field;
    private View removeImage;

    // -- Additional data --
    private Pile pile;
    /**
     * Set only when the arguments hold "load_values"; onCreateView uses it when there is no pile.
     */
    private SavedData loadValues;
    private List<View> advancedRows;
    private TruckCountListener countListener;
    private TruckRemoveListener removeListener;
    private LongRangeInput logLengthInput;
    private ShortRangeInput loadWidthInput;
    private Context context;
    private ItemAdapter<TimberType> qualityAdapter;
    private ItemAdapter<Species> assortmentAdapter;
    private ItemAdapter<TimberQuality> timberTypeAdapter;
    /**
     * The assortment whose values were last pushed into the other inputs; null once cleared, which
     * turns off the checks in the type, quality and log length listeners.
     */
    private Species selectedAssortment;
    private boolean hasPile;
    private boolean hasLoadValues;
    /**
     * True when the arguments carry neither a pile nor load values, so the fields start from
     * stored preferences.
     */
    private boolean isNew;
    private boolean removable = false;
    /**
     * Number of trucks with this load; the minus button keeps it at 1 or more.
     */
    private int count = 1;
    private boolean showAdvanced;
    private PopupWindow tipPopup;
    /**
     * Stored by setLogLengthRange so onCreateView can apply the hints when the range arrives
     * before the view exists.
     */
    private Integer minLength;
    private Integer maxLength;
    private boolean wideLayout;

    /**
     * lastTypeId and lastQualityId hold the ids that the assortment listener last set on the type
     * and quality spinners. When those spinners report the same id back, their listeners return
     * early, so the pushed selection does not clear the assortment it came from. lastAssortmentId
     * is only ever -1.
     */
    private int lastTypeId = -1, lastQualityId = -1, lastAssortmentId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // The parent fragment must implement both listener interfaces, or these casts throw
        // ClassCastException.
        countListener = (TruckCountListener) getParentFragment();
        removeListener = (TruckRemoveListener) getParentFragment();

        // Arguments are read on every creation. On recreation, show_advanced, removable and count
        // are then restored from the bundle.
        if (savedInstanceState == null) {
            // getArguments must be non-null, because readArguments calls containsKey on it
            // directly.
            readArguments();
            wideLayout = DeviceUtils.isPhone(context);
        } else {
            readArguments();
            wideLayout = DeviceUtils.isPhone(context);
            // Runs after readArguments, so the saved show_advanced, removable and count values
            // replace the ones just read from the arguments.
            restoreState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final Context context = this.context;

        rootView = inflater.inflate(R.layout.fragment_truck_tab, container, false);
        minusButton = rootView.findViewById(R.id.btn_minus);
        plusButton = rootView.findViewById(R.id.btn_plus);
        countView = (TextView) rootView.findViewById(R.id.text_count);
        timberTypeSpinner = (Spinner) rootView.findViewById(R.id.spn_timber_type);
        qualitySpinner = (Spinner) rootView.findViewById(R.id.spn_timber_quality);
        assortmentSpinner = (Spinner) rootView.findViewById(R.id.spn_assortment);
        logLength1Field = (EditText) rootView.findViewById(R.id.ed_log_length1);
        logLength2Field = (EditText) rootView.findViewById(R.id.ed_log_length2);
        coefField = (EditText) rootView.findViewById(R.id.ed_coef);
        loadWidth1Field = (EditText) rootView.findViewById(R.id.ed_load_width1);
        loadWidth2Field = (EditText) rootView.findViewById(R.id.ed_load_width2);
        removeImage = rootView.findViewById(R.id.image_remove_load);

        TextView logLengthLabel = (TextView) rootView.findViewById(R.id.text_log_length);
        TextView logLengthUnit1 = (TextView) rootView.findViewById(R.id.text_log_length_unit1);
        TextView logLengthUnit2 = (TextView) rootView.findViewById(R.id.text_log_length_unit2);
        TextView loadWidthUnit1 = (TextView) rootView.findViewById(R.id.text_load_width_unit1);
        TextView loadWidthUnit2 = (TextView) rootView.findViewById(R.id.text_load_width_unit2);

        advancedRows = new ArrayList<View>(Arrays.asList(
                rootView.findViewById(R.id.tr_timber_quality),
                rootView.findViewById(R.id.tr_assortment)
        ));

        TooltipKt.setTooltipResOnClick(context, logLengthLabel, R.string.pile_settings_log_length_help);

        // The adapters must be in place before the apply methods below, which select spinner items
        // by id.
        populateSpinners();
        // Applies the flag to the advanced rows, which only exist now that the view is inflated.
        setShowAdvanced(showAdvanced);

        if (wideLayout) {
            logLength1Field.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            logLength2Field.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            coefField.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            loadWidth1Field.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            loadWidth2Field.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            // Uses a range that setLogLengthRange stored before the view existed.
            if (minLength != null && maxLength != null) updateLogLengthHints(minLength, maxLength);
        }

        // Both range inputs must be built before the apply methods run, because those methods
        // write values through them.
        logLengthInput = new LongRangeInput(
                context,
                logLength1Field,
                logLengthUnit1,
                logLength2Field,
                logLengthUnit2
        );

        loadWidthInput = new ShortRangeInput(
                context,
                loadWidth1Field,
                loadWidthUnit1,
                loadWidth2Field,
                loadWidthUnit2
        );

        // On a fresh creation, exactly one data source is applied: preferences for a new tab, else
        // the pile, else the load values. On recreation only the count text is set here; the field
        // contents are not re-applied.
        if (savedInstanceState == null) {
            if (isNew)
                applySavedDefaults();
            else if (hasPile)
                applyPile(pile);
            else if (hasLoadValues)
                applyLoadValues(loadValues);
            else
                throw new IllegalStateException("Error in instantiating data");
        } else {
            countView.setText(String.valueOf(count));
        }

        removeImage.setVisibility(removable ? View.VISIBLE : View.INVISIBLE);

        // Listeners are attached after the initial values are written, so filling the log length
        // fields above does not reach LogLengthWatcher.
        minusButton.setOnClickListener(new MinusClickListener());
        plusButton.setOnClickListener(new PlusClickListener());
        removeImage.setOnClickListener(new RemoveClickListener());
        timberTypeSpinner.setOnItemSelectedListener(new TimberTypeSelectedListener());
        qualitySpinner.setOnItemSelectedListener(new QualitySelectedListener());
        assortmentSpinner.setOnItemSelectedListener(new AssortmentSelectedListener());
        logLength1Field.addTextChangedListener(new LogLengthWatcher());
        logLength2Field.addTextChangedListener(new LogLengthWatcher());

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes a reset hint that is still on screen so it does not outlive the paused tab.
        if (tipPopup != null && tipPopup.isShowing())
            tipPopup.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("show_advanced", showAdvanced);
        outState.putBoolean("removable", removable);
        outState.putInt("count", count);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Hides the soft keyboard when this tab is reported visible, as long as the fragment is
        // attached to an activity.
        if (menuVisible && getActivity() != null) {
            ViewUtils.hideKeyboard(getActivity());
        }

    }

    private void restoreState(Bundle savedInstanceState) {
        showAdvanced = savedInstanceState.getBoolean("show_advanced");
        removable = savedInstanceState.getBoolean("removable");
        count = savedInstanceState.getInt("count");
    }

    public int getCount() {
        return count;
    }

    /**
     * Snapshots the raw inputs into a SavedData. group takes the timber type id, count the quality
     * id, type the assortment id, names the log length texts, label the coefficient text and tags
     * the load width texts. applyLoadValues reads the fields back with the same mapping.
     */
    public SavedData getLoadValues() {
        SavedData loadValues = new SavedData();
        loadValues.group = ((int) timberTypeSpinner.getSelectedItemId());
        loadValues.count = ((int) qualitySpinner.getSelectedItemId());
        loadValues.type = ((int) assortmentSpinner.getSelectedItemId());
        loadValues.names = logLengthInput.getRawInputs();
        loadValues.label = coefField.getText().toString();
        loadValues.tags = loadWidthInput.getRawInputs();
        return loadValues;
    }

    /**
     * Keeps the range even when no hint is shown, so that onCreateView can apply it later.
     */
    public void setLogLengthRange(int min, int max) {
        minLength = min;
        maxLength = max;
        if (getContext() == null || !DeviceUtils.isPhone(getContext()))
            return;

        // NOTE: hints are only for phones
        updateLogLengthHints(min, max);
    }

    /**
     * Needs the view to exist, since it writes removeImage directly.
     */
    public void setRemovable(boolean removable) {
        this.removable = removable;
        removeImage.setVisibility(removable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Can be called before the view exists: the flag is stored and applied to the rows in
     * onCreateView.
     */
    public void setShowAdvanced(boolean showAdvanced) {
        this.showAdvanced = showAdvanced;
        if (rootView == null)
            return;
        int visibility = (showAdvanced) ? View.VISIBLE : View.GONE;
        for (View row : advancedRows) {
            row.setVisibility(visibility);
        }
    }

    /**
     * Outputs values if data is valid, null otherwise.
     */
    public Pile buildPile() {
        // Without a parent there are no live inputs, so it re-reads the arguments and returns the
        // passed pile unchanged.
        if (!isAdded()) {
            // not added to a parent, return pile as is
            readArguments();
            if (hasPile)
                return pile;
            else
                throw new IllegalStateException("Fragment not added and pile not passed in bundle");
        }
        // Both range inputs are read even when the first one fails, so each invalid input gets a
        // focus call. The load width call comes last, so its field ends up focused when both are
        // invalid.
        Double logLength = logLengthInput.getValue();
        if (logLength == null) logLengthInput.focus();
        Double loadWidth = loadWidthInput.getValue();
        if (loadWidth == null) loadWidthInput.focus();
        // The coefficient must be non-zero and at most 100; the validator shows its error on the
        // field itself.
        ValidationResult validation = InputValidator.validateAndShowError(
                context,
                coefField,
                ValidationError.NOT_ZERO,
                ValidationError.MAX_100
        );
        // Any failed input closes the keyboard and returns null, and the pile is left unchanged.
        if (logLength == null || validation.error != null || loadWidth == null) {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            return null;
        } else {
            // Turns the percentage into a fraction after rounding to a whole number: 61.4 becomes
            // 61, then 0.61.
            double coefficient = (double) Math.round(validation.value) / 100f;
            // Updates the pile passed in the arguments in place when there is one, so repeated
            // calls return the same instance.
            if (pile == null)
                pile = new Pile();
            pile.setTimberTypeId(ViewUtils.getSelectedItemIdOrNull(timberTypeSpinner));
            pile.setLogLength(logLength);
            pile.setCoefficient(coefficient);
            pile.setLoadWidth(loadWidth);
            pile.setTimberQualityId(ViewUtils.getSelectedItemIdOrNull(qualitySpinner));
            pile.setAssortmentId(ViewUtils.getSelectedItemIdOrNull(assortmentSpinner));
            return pile;
        }
    }

    private void populateSpinners() {
        WoodTypeRepository woodTypeRepository = WoodTypeRepository.getInstance(context);
        WoodQualityRepository woodQualityRepository = WoodQualityRepository.getInstance(context);
        AssortmentStore assortmentStore = Injector.component().getAssortmentStore();

        // These lists are extended below, so they must accept add.
        List<TimberQuality> timberTypes = woodTypeRepository.getVisibleTypes();
        List<TimberType> woodQualities = woodQualityRepository.getVisibleQualities();
        List<Species> assortments = assortmentStore.getVisible();
        // The pile's current ids are added to the visible lists so its saved selection can still
        // be shown. An id without a record gets a formatted placeholder label. A found record is
        // added only when it is hidden, since visible ones are already in the lists.
        if (!isNew && pile != null) {
            // A timber type id is looked up without a null check, while the quality and assortment
            // ids below are checked for null first.
            Integer timberTypeId = pile.getTimberTypeId();
            TimberQuality timberType = woodTypeRepository.findById(timberTypeId);
            if (timberType == null) {
                String label = TimberQuality.formatLabel(context, timberTypeId);
                timberTypes.add(new TimberQuality(timberTypeId, label));
            } else if (timberType.isHidden()) {
                timberTypes.add(timberType);
            }

            Integer qualityId = pile.getTimberQualityId();
            if (qualityId != null) {
                TimberType quality = woodQualityRepository.findById(qualityId);
                if (quality == null) {
                    String label = TimberType.formatLabel(context, qualityId);
                    woodQualities.add(new TimberType(qualityId, label));
                } else if (quality.isHidden()) {
                    woodQualities.add(quality);
                }
            }

            Integer assortmentId = pile.getAssortmentId();
            if (assortmentId != null) {
                Species s = assortmentStore.findById(assortmentId);
                if (s == null) {
                    String label = assortmentStore.nameFor(assortmentId);
                    assortments.add(new Species(assortmentId, label));
                } else if (s.isHidden()) {
                    assortments.add(s);
                }
            }
        }

        // The boolean passed for timber types differs from the one passed for quality and
        // assortment.
        timberTypeAdapter = new ItemAdapter<>(
                context,
                false,
                timberTypes
        );
        qualityAdapter = new ItemAdapter<>(
                context,
                true,
                woodQualities
        );
        assortmentAdapter = new ItemAdapter<>(
                context,
                true,
                assortments
        );
        timberTypeSpinner.setAdapter(timberTypeAdapter);
        qualitySpinner.setAdapter(qualityAdapter);
        assortmentSpinner.setAdapter(assortmentAdapter);

    }

    private void readArguments() {
        Bundle args = getArguments();
        // Each key is checked separately. When neither is present, the tab counts as new.
        hasPile = args.containsKey("pile");
        if (hasPile)
            pile = (Pile) args.getSerializable("pile");
        hasLoadValues = args.containsKey("load_values");
        if (hasLoadValues)
            loadValues = (SavedData) args.getSerializable("load_values");
        isNew = !hasPile && !hasLoadValues;
        showAdvanced = args.getBoolean("show_advanced", false);
        // Without a "removable" key, the removable flag defaults to false.
        removable = args.getBoolean("removable");
    }

    private void applySavedDefaults() {
        Context context = this.context;
        SharedPreferences prefs = PreferencesProvider.getPreferences(context);
        // Picks the fallback log length and load width used when nothing has been stored yet: 3
        // and 2 when the unit-system kind is 65536, otherwise 3.05 and 2.134.
        boolean imperial = Injector.component().measurementFormatter().getUnitSystemKind() == 65536;

        // -1 is the fallback when no timber type has been stored, and it is passed straight to
        // setSpinnerSelection.
        int lastTimberType = prefs.getInt("timberType", -1);
        ViewUtils.setSpinnerSelection(timberTypeSpinner, lastTimberType);
        double logLength = prefs.getFloat("lastUsedLogLength", (imperial) ? 3 : 3.05f);
        logLengthInput.setValue(logLength);
        // the coefficient is stored as a fraction and shown as a percentage
        double coefficient = prefs.getFloat("lastUsedCoef", (float) 0.61) * 100;
        // A US-locale format with pattern "0" writes a whole number with no grouping: a stored
        // 0.61 gives 61.0, which is written as "61".
        DecimalFormat format = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        format.applyPattern("0");
        String coefString = format.format(coefficient);
        // When the REMEMBER_COEF feature is off, the coefficient field keeps its empty layout
        // value.
        if (FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.REMEMBER_COEF)) coefField.setText(coefString);
        double loadWidth = prefs.getFloat("lastUsedLoadWidth", (imperial) ? 2 : 2.134f);
        loadWidthInput.setValue(loadWidth);
        int lastQuality = prefs.getInt("timberQuality", -1);
        ViewUtils.setSpinnerSelection(qualitySpinner, lastQuality);
        int lastAssortment = prefs.getInt("assortment", -1);
        ViewUtils.setSpinnerSelection(assortmentSpinner, lastAssortment);
    }

    private void applyPile(Pile pile) {
        ViewUtils.setSpinnerSelection(timberTypeSpinner, pile.getTimberTypeId());
        if (pile.getLogLength() != null)
            logLengthInput.setValue(pile.getLogLength());
        if (pile.getCoefficient() != null) {
            // Pattern "0.##" keeps up to two decimals of the percentage: a stored 0.615 is shown
            // as "61.5".
            DecimalFormat format = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
            format.applyPattern("0.##");
            coefField.setText(format.format(pile.getCoefficient() * 100));
        }
        if (pile.getLoadWidth() != null)
            loadWidthInput.setValue(pile.getLoadWidth());
        ViewUtils.setSpinnerSelection(qualitySpinner, pile.getTimberQualityId());
        ViewUtils.setSpinnerSelection(assortmentSpinner, pile.getAssortmentId());
    }

    private void applyLoadValues(SavedData loadValues) {
        ViewUtils.setSpinnerSelection(timberTypeSpinner, loadValues.group);
        ViewUtils.setSpinnerSelection(qualitySpinner, loadValues.count);
        ViewUtils.setSpinnerSelection(assortmentSpinner, loadValues.type);
        logLengthInput.setRawInputs(loadValues.names);
        coefField.setText(loadValues.label);
        loadWidthInput.setRawInputs(loadValues.tags);
    }

    /**
     * The given view is where the popup is placed. Clearing runs first, so the assortment is
     * already reset when the hint appears.
     */
    private void showResetHint(View gravity) {
        clearAssortment();

        String text = context.getString(R.string.assortment_reset);
        tipPopup = PopupHelper.createPopup(context, text);
        // 3200 is the duration passed to showTimed. tipPopup keeps the popup so that onPause can
        // dismiss it.
        PopupHelper.showTimed(tipPopup, gravity, 3200);
    }

    private void clearAssortment() {
        // Only the assortment marker is reset; lastTypeId and lastQualityId keep their values.
        lastAssortmentId = -1;
        // Moving the spinner to position 0 makes AssortmentSelectedListener run again with the new
        // item's id.
        assortmentSpinner.setSelection(0);
        selectedAssortment = null;
    }

    private void updateLogLengthHints(int min, int max) {
        // Gives a single number when the bounds are equal and a dash range otherwise: 4 and 4 give
        // "4", while 3 and 6 give "3-6" and the tail " (<truck load>: 3-6)".
        String range = (min == max) ? Integer.toString(min) : min + "-" + max;
        String tail = " (" + getString(R.string.truck_load) + ": " + range + ")";
        logLength1Field.setHint(getString(R.string.log_length) + tail);
        logLength2Field.setHint(getString(R.string.log_length) + tail);
        coefField.setHint(getString(R.string.pile_coefficient) + tail);
        loadWidth1Field.setHint(getString(R.string.load_width) + tail);
        loadWidth2Field.setHint(getString(R.string.load_width) + tail);
    }

    // Event listeners

    class MinusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // At 1 the click does nothing, so the count never drops below 1 and the parent is not
            // notified.
            if (count <= 1) return;
            count--;
            countView.setText(String.valueOf(count));
            countListener.onCountChanged(count);
        }
    }

    class PlusClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // There is no upper bound, and the parent is told about each new value.
            count++;
            countView.setText(String.valueOf(count));
            countListener.onCountChanged(count);
        }
    }

    class RemoveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            removeListener.onRemoveRequested(TruckTabFragment.this);
        }
    }

    class TimberTypeSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Ignores the echo of a selection that the assortment listener set itself.
            if (id == lastTypeId)
                return;

            // Only an assortment that sets a timber type is affected by a manual type change.
            if (selectedAssortment == null || selectedAssortment.getMinimum() == null)
                return;

            // With the advanced rows shown, the assortment spinner is visible, so it is cleared
            // without a hint. When those rows are hidden, a popup anchored at the chosen item
            // explains the reset.
            if (showAdvanced)
                clearAssortment();
            else
                showResetHint(view);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    class QualitySelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if (id == lastQualityId)
                return;

            // Only an assortment that sets a quality is cleared, and no hint is shown here.
            if (selectedAssortment == null || selectedAssortment.getMaximum() == null)
                return;

            clearAssortment();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    class AssortmentSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if (id == lastAssortmentId) return;

            // Moves focus off the log length fields before setValue below, so LogLengthWatcher
            // does not take the pushed value for a user edit.
            rootView.requestFocus();
            ViewUtils.hideKeyboard(getActivity());

            // An id of -1 carries no assortment data to apply.
            if (id == -1) return;

            Species selectedAssortment = (Species) assortmentSpinner.getSelectedItem();
            TruckTabFragment.this.selectedAssortment = selectedAssortment;

            // The last-id markers are stored before each setSelection, so the type and quality
            // listeners ignore the selection this causes.
            if (selectedAssortment.getMinimum() != null) {
                lastTypeId = selectedAssortment.getMinimum();
                timberTypeSpinner.setSelection(timberTypeAdapter.getPositionForId(selectedAssortment.getMinimum()));
            }
            if (selectedAssortment.getMaximum() != null) {
                lastQualityId = selectedAssortment.getMaximum();
                qualitySpinner.setSelection(qualityAdapter.getPositionForId(selectedAssortment.getMaximum()));
            }
            if (selectedAssortment.getRatio() != null) {
                // The assortment's ratio becomes the log length.
                logLengthInput.setValue(selectedAssortment.getRatio().floatValue());
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    class LogLengthWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Text counts as typed only while one of the log length fields has focus, so values
            // written from code are ignored.
            boolean userChange = logLength1Field.hasFocus() || logLength2Field.hasFocus();
            if (!userChange) return;

            // Only an assortment that set the log length is reset by typing, and the hint is
            // anchored at the first log length field.
            if (selectedAssortment == null || selectedAssortment.getRatio() == null) return;

            showResetHint(logLength1Field);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Implemented by the parent fragment; it decides how to remove the tab that is passed to it.
     */
    public interface TruckRemoveListener {
        void onRemoveRequested(TruckTabFragment fragment);
    }

    /**
     * Implemented by the parent fragment; it receives each new count, which is always 1 or more.
     */
    public interface TruckCountListener {
        void onCountChanged(int count);
    }

}
