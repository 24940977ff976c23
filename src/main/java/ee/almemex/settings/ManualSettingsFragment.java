/*
 * Builds and validates the manual pile-settings form, either pre-filled from a stored measurement
 * or, when saving without measuring, from preferences saved last time. onInflated reads the
 * measurement and measure mode from the arguments, looks up views, fills spinners and fields, and
 * then attaches listeners. The selection listeners share lastTimberTypeId, lastQualityId and
 * selectedAssortment, so picking an assortment can preset timber type, quality and log length.
 * Changing one of those by hand afterwards drops the assortment again. getSettings reads every
 * field back into the same Measurement and its single Pile, and returns null on any invalid input.
 * On success it writes the chosen values to preferences, and applyDefaults reads them back on a
 * later visit.
 */
package ee.almemex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import ee.almemex.R;
import ee.almemex.SuperSettingsActivity;
import ee.almemex.fieldwidgets.FieldWidget;
import ee.almemex.fieldwidgets.FieldWidgetsKt;
import ee.almemex.db.AssortmentLoader;
import ee.almemex.db.AssortmentStore;
import ee.almemex.dialogs.SearchableListDialog;
import ee.almemex.inject.Injector;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.models.CustomField;
import ee.almemex.models.CustomFieldEntry;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.models.Species;
import ee.almemex.models.Storage;
import ee.almemex.models.TimberQuality;
import ee.almemex.models.TimberType;
import ee.almemex.models.TypePredicatesKt;
import ee.almemex.repo.StorageRepository;
import ee.almemex.repo.WoodQualityRepository;
import ee.almemex.repo.WoodTypeRepository;
import ee.almemex.overlay.LongRangeInput;
import ee.almemex.overlay.NumberField;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.FileUtils;
import ee.almemex.util.ItemAdapter;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.IntListPrefsKt;
import ee.almemex.util.ProfileRepository;
import ee.almemex.util.ViewUtils;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;
import ee.almemex.color.Field;
import ee.almemex.color.MeasurementFormatter;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Form fragment for one measurement with one pile. Its view fields are assigned in onInflated, and
 * every other method here assumes that has already run.
 */
public class ManualSettingsFragment extends LazyInflateFragment {
    /**
     * True when the form starts from stored defaults rather than from the given measurement;
     * worked out in onInflated from the measure mode and a start flag.
     */
    private boolean saveWithoutMeasuring;
    /**
     * Whether the advanced rows are shown; loaded from and saved to the "advancedSettings"
     * preference.
     */
    private boolean advancedSettings;

    private Context context;

    private Spinner timberTypeSpinner;
    private Spinner qualitySpinner;
    private Spinner assortmentSpinner;
    private EditText logLength1;
    private EditText logLength2;
    private LongRangeInput logLengthController;
    private EditText coefficient;
    private EditText volume;
    private Spinner storageSpinner;
    private Spinner groupSpinner;
    private EditText comment;
    private EditText fileName;
    private EditText shipmentNumber;
    private EditText weight;
    private NumberField weightController;

    private ScrollView scrollView;
    private CheckBox advancedCheckBox;
    private View rootView;
    private SuperSettingsActivity activity;
    private ItemAdapter<TimberQuality> timberTypeAdapter;
    private ItemAdapter<TimberType> qualityAdapter;
    private ItemAdapter<Species> assortmentAdapter;
    private List<Storage> storages;
    private List<Species> assortments;

    private PopupWindow popupWindow;
    private SearchableListDialog storageDialog;
    private ItemAdapter<Storage> storageAdapter;

    /**
     * Id that the assortment listener has just set on the timber type spinner. The
     * TimberTypeSelectionListener ignores that id, so the programmatic change does not count as a
     * manual edit.
     */
    private int lastTimberTypeId = -1;
    /**
     * Quality id that the assortment listener set on the quality spinner, for the same reason as
     * lastTimberTypeId.
     */
    private int lastQualityId = -1;
    /**
     * The shown code only ever sets this to -1. A selection with id -1 therefore takes the early
     * return in AssortmentSelectionListener.
     */
    private int lastAssortmentId = -1;
    /**
     * Assortment the user picked whose presets are still in effect. It is null once any preset is
     * overridden or the prompt entry is selected.
     */
    private Species selectedAssortment;

    /**
     * Set on phones; makes onInflated put hints inside the inputs and give them a fixed width.
     */
    private boolean compactHints;
    /**
     * The single pile being edited. It is the measurement's first pile, or a new Pile when the
     * measurement has none, and getSettings stores it back as the only element of
     * measurement.piles.
     */
    private Pile logEntry;
    private Measurement measurement;
    /**
     * Widgets for the custom fields loaded in onInflated. Each one restores, saves and validates
     * its own value.
     */
    private List<FieldWidget> modules;
    /**
     * Whether the WEIGHT_FIELD feature is on. When it is off, the weight row stays hidden and
     * getSettings stores a null weight.
     */
    private boolean weightVisible;
    /**
     * Converts volume between the displayed unit and the base unit and supplies unit labels and
     * the unit system kind.
     */
    private MeasurementFormatter units = Injector.component().measurementFormatter();

    /**
     * The group is stored as a spinner position, an index into the groups array built in
     * initAdapters.
     */
    private int selectedGroupPosition() {
        return groupSpinner.getSelectedItemPosition();
    }

    /**
     * Fills the five spinners from the visible repository items. It must run after
     * saveWithoutMeasuring and measurement are set, because both are read here.
     */
    private void initAdapters() {
        WoodTypeRepository timberTypeRepository = WoodTypeRepository.getInstance(context);
        WoodQualityRepository typeRepository = WoodQualityRepository.getInstance(context);
        AssortmentStore assortmentStore = Injector.component().getAssortmentStore();

        List<TimberQuality> timberTypes = timberTypeRepository.getVisibleTypes();
        // Kept in a field because the storage search dialog is built from this same list.
        storages = StorageRepository.getInstance(context).getVisibleItems();
        // The order of this array defines the group ids: 0 inventory, 1 incoming, 2 outgoing, 3
        // uncategorized.
        String[] groups = {
            getResources().getString(R.string.inventory),
            getResources().getString(R.string.incoming),
            getResources().getString(R.string.outgoing),
            getResources().getString(R.string.uncategorized) };
        List<TimberType> qualities = typeRepository.getVisibleQualities();
        // Kept in a field so getSettings can look up the chosen assortment's scale by id.
        assortments = assortmentStore.getVisible();

        // The pile's own type, quality and assortment are appended so the spinners can still show
        // a stored id that the visible lists leave out. An id with no record at all gets a
        // placeholder entry built from its formatted label. A record that exists but is visible
        // (not hidden) is not added.
        if (!saveWithoutMeasuring) {
            // Reads measurement.piles[0] directly, so this branch needs a measurement that already
            // has piles.
            final Integer timberTypeId = measurement.piles[0].getTimberTypeId();
            TimberQuality unknownType = timberTypeRepository.findById(timberTypeId);
            if (unknownType == null) {
                String unknownTypeName = TimberQuality.formatLabel(context, timberTypeId);
                timberTypes.add(new TimberQuality(timberTypeId, unknownTypeName));
            } else if (unknownType.isHidden()) {
                timberTypes.add(unknownType);
            }
            // Quality and assortment ids may be null, which means nothing is stored and nothing
            // needs to be appended. The timber type id is used without a null check.
            final Integer qualityId = measurement.piles[0].getTimberQualityId();
            if (qualityId != null) {
                TimberType quality = typeRepository.findById(qualityId);
                if (quality == null) {
                    String name = TimberType.formatLabel(context, qualityId);
                    qualities.add(new TimberType(qualityId, name));
                } else if (quality.isHidden()) {
                    qualities.add(quality);
                }
            }
            final Integer assortmentId = measurement.piles[0].getAssortmentId();
            if (assortmentId != null) {
                Species assortment = assortmentStore.findById(assortmentId);
                if (assortment == null) {
                    String name = assortmentStore.nameFor(assortmentId);
                    assortments.add(new Species(assortmentId, name));
                } else if (assortment.isHidden()) {
                    assortments.add(assortment);
                }
            }
        }
        // The timber type adapter is built with false as its second argument, while the storage,
        // quality and assortment adapters get true.
        timberTypeAdapter = new ItemAdapter<>(context, false, timberTypes);
        storageAdapter = new ItemAdapter<>(context, true, storages);
        // Label of the storage entry that stands for no specific storage. selectStorage maps a
        // null storage to position 0.
        storageAdapter.setPromptText(getString(R.string.default_storage));
        ArrayAdapter<String> groupAdapter = new ArrayAdapter<>(context, R.layout.widget_spinner_item_default, groups);
        groupAdapter.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);
        qualityAdapter = new ItemAdapter<>(context, true, qualities);
        assortmentAdapter = new ItemAdapter<>(context, true, assortments);
        timberTypeSpinner.setAdapter(timberTypeAdapter);
        storageSpinner.setAdapter(storageAdapter);
        groupSpinner.setAdapter(groupAdapter);
        qualitySpinner.setAdapter(qualityAdapter);
        assortmentSpinner.setAdapter(assortmentAdapter);
    }

    /**
     * Drops the assortment presets. It clears lastAssortmentId and selectedAssortment and moves
     * the assortment spinner back to position 0.
     */
    private void resetAssortmentSelection() {
        lastAssortmentId = -1;
        assortmentSpinner.setSelection(0);
        selectedAssortment = null;
    }

    /**
     * Resets the assortment and shows a popup for 3200 ms that explains why, anchored at the given
     * view. The popup is kept in popupWindow so that onPause can dismiss it.
     */
    private void showAssortmentReset(View logLength) {
        resetAssortmentSelection();
        String message = context.getString(R.string.assortment_reset);
        popupWindow = PopupHelper.createPopup(context, message);
        PopupHelper.showTimed(popupWindow, logLength, 3200);
    }

    /**
     * Called only when saved instance state exists. It hands the bundle to each custom field
     * widget, which does the matching work of onSaveInstanceState.
     */
    private void restoreModules(Bundle savedState) {
        if (modules == null) {
            return;
        }
        for (FieldWidget module : modules) {
            module.restoreState(savedState);
        }
    }

    /**
     * Shows or hides the optional rows together. The weight row needs both this flag and the
     * weight feature, so with the feature off it stays hidden even in advanced mode.
     */
    private void setAdvancedVisible(boolean visible) {
        rootView.findViewById(R.id.tr_filename).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tr_storage).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tr_group).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tr_timber_quality).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tr_assortment).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tr_comment).setVisibility(visible ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tr_shipment_number).setVisibility(visible ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.tr_weight).setVisibility(weightVisible && visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Syncs the checkbox and the row visibility with the loaded advancedSettings flag. Both apply
     * methods call it first.
     */
    private void applyAdvancedState() {
        advancedCheckBox.setChecked(advancedSettings);
        setAdvancedVisible(advancedSettings);
	}

    /**
     * Fills the form from the stored measurement and its pile. Fields whose stored value is null
     * keep their empty layout state.
     */
    private void applyMeasurement() {
        applyAdvancedState();
        ViewUtils.setSpinnerSelection(timberTypeSpinner, logEntry.getTimberTypeId());
        if (logEntry.getLogLength() != null) {
            logLengthController.setValue(logEntry.getLogLength());
        }
        // The stored coefficient is a fraction, but the field shows a whole percentage. For
        // example, 0.61 × 100 is 61.0, which the "0" pattern prints as "61". Locale.US keeps the
        // output free of grouping or a locale-specific decimal sign.
        if (logEntry.getCoefficient() != null) {
            DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            numberFormat.applyPattern("0");
            coefficient.setText(numberFormat.format(logEntry.getCoefficient() * 100));
        }
        if (measurement.getVolume() != null) {
            // Shows the stored base-unit volume in the preferred unit with at most two decimals.
            String volumeText = units.formatValue(measurement.getVolume(), Field.Density.INSTANCE, "0.##");
            volume.setText(volumeText);
        }
        fileName.setText(measurement.getPictureName());
        ViewUtils.setSpinnerSelection(storageSpinner, measurement.getStorageId());
        // The group id is used directly as a spinner position, matching the position that
        // getSettings stores.
        groupSpinner.setSelection(measurement.getGroupId());
        ViewUtils.setSpinnerSelection(qualitySpinner, logEntry.getTimberQualityId());
        ViewUtils.setSpinnerSelection(assortmentSpinner, logEntry.getAssortmentId());
        if (measurement.getShipmentNumber() != null) {
        	shipmentNumber.setText(measurement.getShipmentNumber());
        }
        if (measurement.getWeight () != null) {
            weightController.setValue(measurement.getWeight());
        }
        if (measurement.getComment() != null) {
            comment.setText(measurement.getComment());
        }
    }

    /**
     * Fills the form from preferences that getSettings saved last time. Keys that were never saved
     * fall back to the defaults given here. The file name is the only value taken from the caller.
     */
    private void applyDefaults(String defaultFileName) {
        applyAdvancedState();
        SharedPreferences preferences = PreferencesProvider.getPreferences(context);

        // Chooses the log length default: 3 when the unit system kind equals 65536, otherwise
        // 3.05.
        final boolean inches = units.getUnitSystemKind() == 65536;

        int timberTypeId = preferences.getInt("timberType", -1);
        ViewUtils.setSpinnerSelection(timberTypeSpinner, timberTypeId);

        defLen:
        {
            double length = preferences.getFloat("lastUsedLogLength", inches ? 3f : 3.05f);
            logLengthController.setValue(length);
        }
        defCoef:
        {
            // The saved coefficient is a fraction. With the 0.61 default it shows "61". The text
            // is only put in the field when the REMEMBER_COEF feature is on, so otherwise the
            // field keeps its layout state.
            float coefFloat = preferences.getFloat("lastUsedCoef", 0.61f) * 100;
            DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            numberFormat.applyPattern("0");
            String coefText = numberFormat.format(coefFloat);
            if (FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.REMEMBER_COEF)) {
                coefficient.setText(coefText);
            }
        }
        fileName.setText(defaultFileName);
        int storageId = preferences.getInt("storage", -1);
        ViewUtils.setSpinnerSelection(storageSpinner, storageId);
        String shipmentNumberString = preferences.getString("shipmentNumber", "");
        shipmentNumber.setText(shipmentNumberString);
        defWeight:
        if (preferences.contains("weight")) {
            double weightValue = preferences.getFloat("weight", 1000.0F);
            weightController.setValue(weightValue);
        }
        // The default 3 is the fourth group entry, "uncategorized".
        final int groupId = preferences.getInt("group", 3);
        groupSpinner.setSelection(groupId);
        int qualityId = preferences.getInt("timberQuality", -1);
        ViewUtils.setSpinnerSelection(qualitySpinner, qualityId);
        int assortmentId = preferences.getInt("assortment", -1);
        ViewUtils.setSpinnerSelection(assortmentSpinner, assortmentId);
    }

    /**
     * Returns the trimmed file name without its extension, or null after putting an error on the
     * field. The checks run in a fixed order and the first failing one decides the error message.
     */
    private String validateFileName() {
        Storage storage = (Storage) storageSpinner.getSelectedItem();
        String baseDir = PictureFiles.getMeasurementDir(context, selectedGroupPosition(), storage);
        String fileNameWithoutExt = fileName.getText().toString().trim();

        // An unchanged name passes without further checks. This stops the measurement's own
        // existing file from being reported as a clash.
        if (fileNameWithoutExt.equals(measurement.getPictureName())) {
            return fileNameWithoutExt;
        }

        if (fileNameWithoutExt.length() == 0) {
            fileName.setError(context.getString(R.string.empty_filename_error));
            return null;
        }
        // Names of 120 characters or more are rejected, so the longest accepted name has 119
        // characters.
        if (fileNameWithoutExt.length() >= 120) {
            fileName.setError(getString(R.string.name_too_long));
            return null;
        }
        if (FileUtils.containsIllegalChar(fileNameWithoutExt)) {
            String error = context.getString(R.string.illegal_characters_in_name);
            fileName.setError(error);
            return null;
        }
        // Looks for a file with the same name and the measurement's extension in the directory
        // chosen by the current group and storage. The check is skipped when no directory is
        // returned.
        if (baseDir != null && new File(baseDir + fileNameWithoutExt + "." + measurement.getExtension()).exists()) {
            fileName.setError(context.getString(R.string.file_exists));
            return null;
        }
        return fileNameWithoutExt;
    }

    /**
     * Validates every input and, only if all are valid, writes them into the measurement and its
     * pile and saves them as the next defaults. Validation does not stop at the first error, so
     * every bad field gets its error mark in one pass. Returns null on any error.
     */
    @Override
    public Measurement getSettings() {
        boolean hasError = false;

        // The log length controller validates its own two inputs. The true argument's meaning is
        // defined by LongRangeInput.
        Double logLength = logLengthController.getValidValue(true);
        if (logLengthController.hasError()) {
            logLengthController.focus();
            hasError = true;
        } else {
            logLengthController.clearError();
        }

        Double coefficientVal;
        {
            // the coefficient is entered as a whole percentage
            String coefText = coefficient.getText().toString().trim().replace(",",".");
            if (coefText.isEmpty()) {
                coefficientVal = null;
            } else {
                try {
                    // The percentage is rounded to a whole number before it is divided. For
                    // example, "61,4" becomes "61.4", is rounded to 61 and is stored as 0.61. An
                    // empty field gives a null coefficient, which is not an error.
                    double coef = Math.round(Double.valueOf(coefText));
                    coefficientVal = coef / 100;
                    int maxValue = 100;
                    // Values above 100 are flagged, for example "150" would give 1.5. Only the
                    // upper bound is checked here.
                    if (coef > maxValue) {
                        coefficient.setError(String.format(getString(R.string.higher_than_max_warning), maxValue));
                        coefficient.requestFocus();
                        hasError = true;
                    }
                } catch (NumberFormatException e) {
                    coefficientVal = null;
                    coefficient.setError(getString(R.string.invalid_value));
                    hasError = true;
                }
            }
        }

        // Volume is required. A comma is accepted as the decimal sign, and the number is converted
        // from the displayed unit to the base unit before it is stored.
        String volumeText = volume.getText().toString().trim().replace(",",".");
        Double volumeVal = null;
        if (volumeText.equals("")) {
            volume.setError(getString(R.string.cannot_be_blank));
            volume.requestFocus();
            hasError = true;
        } else {
            try {
                double v = Double.valueOf(volumeText);
                volumeVal = units.toBaseUnit(v, Field.Density.INSTANCE);
            } catch (NumberFormatException e) {
                volume.setError(getString(R.string.invalid_value));
                hasError = true;
            }
        }

        Double weightValue = null;
        {
            // The weight is parsed only when its row can be visible, so with the feature off the
            // weight is saved as null.
            if (weightVisible) {
                final NumberField.ParseResult result = weightController.parseInput();
                if (result.valid) {
                    weightValue = result.value;
                } else {
                    weightController.focus();
                    hasError = true;
                }
            }
        }

        String fileNameResult = validateFileName();
        if (fileNameResult == null) {
            hasError = true;
        } else {
            measurement.setPictureName(fileNameResult);
        }

        // A custom field widget that returns null has invalid input. Its entry is left out and the
        // whole save fails.
        List<CustomFieldEntry> customPropertyEntries = new ArrayList<>();
        if (modules != null) {
            for ( FieldWidget module : modules) {
                final CustomFieldEntry stock = module.getValue();
                if (stock == null) {
                    hasError = true;
                } else {
                    customPropertyEntries.add(stock);
                }
            }
        }

        // Hides the keyboard so that the error marks set above can be seen.
        if (hasError) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            return null;
        }

        // Empty shipment numbers and comments are stored as null rather than as empty strings.
        String shipmentNumberString = shipmentNumber.getText().toString().trim();
        if (shipmentNumberString.isEmpty()){
        	shipmentNumberString = null;
        }

        String commentText = comment.getText().toString().trim();
        if (commentText.isEmpty()){
            commentText = null;
        }

        // The measurement's type and reference type are always set to 9 and 1 here.
        measurement.setType(9);
        measurement.setRefType(1);
        measurement.setTimberTypeId((int) this.timberTypeSpinner.getSelectedItemId());
        logEntry.setTimberTypeId((int) this.timberTypeSpinner.getSelectedItemId());
        logEntry.setLogLength(logLength);
        logEntry.setCoefficient(coefficientVal);
        measurement.setVolume(volumeVal);
        logEntry.setVolume(volumeVal);
        measurement.setPictureName(fileNameResult);
        // With the default storage entry selected this is null, and the measurement then has no
        // storage id.
        measurement.setStorageId(ViewUtils.getSelectedItemIdOrNull(storageSpinner));
        measurement.setGroupId(selectedGroupPosition());
        measurement.setComment(commentText);
        measurement.setWeight(weightValue);
        measurement.setShipmentNumber(shipmentNumberString);
        logEntry.setTimberQualityId(ViewUtils.getSelectedItemIdOrNull(qualitySpinner));
        // The weight coefficient is copied from the chosen assortment's scale. It is set to null
        // only when no assortment is chosen. If several entries share the id, the last match wins.
        Integer assortmentId = ViewUtils.getSelectedItemIdOrNull(assortmentSpinner);
        logEntry.setAssortmentId(assortmentId);
        if (assortmentId != null) {
            for (Species assortment : assortments) {
                if (assortment.getId() == assortmentId) {
                    measurement.setWeightCoef(assortment.getScale());
                }
            }
        } else {
            measurement.setWeightCoef(null);
        }

        measurement.setCustomFieldEntries(customPropertyEntries);
        // Replaces the pile array with the single edited pile, so a measurement that came without
        // piles gains one here.
        measurement.piles = new Pile[]{logEntry};


        // Saves the accepted values under the keys that applyDefaults reads, so the next form
        // opened in save-without-measuring mode starts from them.
        SharedPreferences.Editor editor = PreferencesProvider.getPreferences(context).edit();
        editor.putInt("timberType", logEntry.getTimberTypeId());
        IntListPrefsKt.putDoubleOrRemove(editor, "lastUsedLogLength", logEntry.getLogLength());
        IntListPrefsKt.putDoubleOrRemove(editor, "lastUsedCoef", logEntry.getCoefficient());
        editor.putBoolean("advancedSettings", advancedSettings);
        IntListPrefsKt.putIntOrRemove(editor, "storage", measurement.getStorageId());
        editor.putString("shipmentNumber", measurement.getShipmentNumber());
        IntListPrefsKt.putDoubleOrRemove(editor, "weight", measurement.getWeight());
        editor.putInt("group", measurement.getGroupId());
        IntListPrefsKt.putIntOrRemove(editor, "timberQuality", logEntry.getTimberQualityId());
        IntListPrefsKt.putIntOrRemove(editor, "assortment", logEntry.getAssortmentId());
        if (modules != null) {
            for (FieldWidget module : modules) {
                module.saveTo(editor);
            }
        }

        // apply() writes the preferences asynchronously, and this method returns without waiting
        // for the write to finish.
        editor.apply();

        return this.measurement;
    }

    /**
     * Dismisses the timed assortment-reset popup so that it does not stay on screen after the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Each widget writes its own state into the bundle before the superclass saves the fragment
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (modules != null) {
            for (FieldWidget module : modules) {
                module.saveState(outState);
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets up the form once its layout is inflated. The order matters: mode flags first, then
     * views, controllers and adapters, then initial values, and listeners last. Setting the
     * initial text therefore does not reach LogLengthTextWatcher.
     */
    @Override
    protected void onInflated(View view, Bundle savedInstanceState) {
        // Returns without any setup if the fragment is no longer attached, so the view fields stay
        // unset.
        if (getActivity() == null) {
            return;
        }
        rootView = view;
        context = getActivity();
        activity = (SuperSettingsActivity) getActivity();
        Bundle args = getArguments();
        // The "measurement" argument is required; a missing one makes the next line fail.
        this.measurement = (Measurement) args.getSerializable("measurement");
        if (this.measurement.piles == null) {
            this.logEntry = new Pile();
        } else {
            this.logEntry = this.measurement.piles[0];
        }

        MeasureMode measureMode = (MeasureMode) args.getSerializable("measure_intention");
        boolean afterMeasurement = args.getBoolean("settings_on_start_of_measurement", false);
        // Starts from defaults when saving without measuring, or when measuring after capture and
        // the settings open at the start of the measurement. Every other case edits the given
        // measurement.
        saveWithoutMeasuring = measureMode == MeasureMode.SAVE_WITHOUT_MEASURING
                || (measureMode == MeasureMode.MEASURE_AFTER_CAPTURE && afterMeasurement);

        SharedPreferences preferences = PreferencesProvider.getPreferences(context);
        advancedSettings = preferences.getBoolean("advancedSettings", false);

        compactHints = DeviceUtils.isPhone(context);
        FeatureRegistry features = FeatureRegistry.INSTANCE;
        weightVisible = features.isFeatureEnabled(CoreFeature.WEIGHT_FIELD);

        scrollView = view.findViewById(R.id.scroll);
        timberTypeSpinner = view.findViewById(R.id.spn_timber_type);
        logLength1 = view.findViewById(R.id.ed_log_length1);
        logLength2 = view.findViewById(R.id.ed_log_length2);
        qualitySpinner = view.findViewById(R.id.spn_timber_quality);
        assortmentSpinner = view.findViewById(R.id.spn_assortment);
        coefficient = view.findViewById(R.id.ed_coef);
        volume = view.findViewById(R.id.ed_volume);
        advancedCheckBox = view.findViewById(R.id.cb_show_advanced);
        fileName = view.findViewById(R.id.ed_filename);
        storageSpinner = view.findViewById(R.id.spn_storage);
        shipmentNumber = view.findViewById(R.id.ed_shipment_number);
        weight = view.findViewById(R.id.ed_weight);
        TextView tv_weightUnit = view.findViewById(R.id.text_weight_unit);
        groupSpinner = view.findViewById(R.id.spn_group);
        comment = view.findViewById(R.id.ed_comment);
        View showAdvanced = view.findViewById(R.id.text_show_advanced);
        TextView tv_logLength = view.findViewById(R.id.text_log_length);
        TextView tv_logLengthUnit1 = view.findViewById(R.id.text_log_length_unit1);
        TextView tv_logLengthUnit2 = view.findViewById(R.id.text_log_length_unit2);
        TextView tv_timberVolumeUnit = view.findViewById(R.id.text_volume_unit);
        View btnSave = view.findViewById(R.id.btn_save);
        View btnStorageSearch = view.findViewById(R.id.imgbtn_search);
        TableLayout tl_customProperties = view.findViewById(R.id.tl_settings);

        // Loads the custom field definitions and adds one widget row per field to the settings
        // table.
        ProfileRepository repository = Injector.component().profileRepository();
        AssortmentLoader assortmentLoader = new AssortmentLoader(context, repository);
        List<CustomField> fields = assortmentLoader.load();
        modules = FieldWidgetsKt.createFieldWidgets(context, fields);
        for (FieldWidget module : modules) {
            module.addView2(tl_customProperties);
        }

        view.findViewById(R.id.tr_weight).setVisibility(weightVisible ? View.VISIBLE : View.GONE);

        if (compactHints) {
            logLength1.setHint(R.string.log_length);
            logLength1.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            logLength2.setHint(R.string.log_length);
            logLength2.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            fileName.setHint(R.string.file_name);
            comment.setHint(R.string.comment);
            coefficient.setHint(R.string.pile_coefficient);
            coefficient.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            volume.setHint(R.string.volume);
            volume.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            shipmentNumber.setHint(R.string.shipment_number);
            weight.setHint(context.getString(R.string.weight) + " - " + context.getString(R.string.kg));
            weight.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
        }

        // Wraps the two log length inputs and their unit labels. Setting and validating the log
        // length go through this controller.
        logLengthController = new LongRangeInput(context, logLength1, tv_logLengthUnit1, logLength2, tv_logLengthUnit2);

        tv_timberVolumeUnit.setText(units.preferredUnitLabel(Field.Density.INSTANCE));

        int unitSystemKind = units.getUnitSystemKind();
        // The weight controller needs the unit system kind, so it is created after the formatter
        // is queried.
        weightController = new NumberField(context, weight, tv_weightUnit, unitSystemKind);

        // The adapters must be in place before the apply methods set spinner selections by id.
        initAdapters();
        ViewUtils.setupScrollFocus(activity, scrollView);

        // A fresh start takes values from the measurement or from preferences. A recreated
        // fragment only restores the custom fields from the bundle and relies on the views keeping
        // their own state.
        if (savedInstanceState == null) {
            if (saveWithoutMeasuring) {
                applyDefaults(measurement.getPictureName());
            } else {
                applyMeasurement();
            }


            // Each custom field gets the measurement's stored value for its key. The
            // saveWithoutMeasuring flag tells the widget which mode the form is in.
            for (FieldWidget module : modules) {
                module.setValue(saveWithoutMeasuring, TypePredicatesKt.getCustomFieldValue(measurement, module.getKey()));
            }
            
        } else {
            restoreModules(savedInstanceState);
        }

        ee.almemex.overlay.TooltipKt.setTooltipResOnClick(context, tv_logLength, R.string.pile_settings_log_length_help);

        // The selection listeners cooperate through lastTimberTypeId, lastQualityId and
        // selectedAssortment. An assortment preset stays in effect until the user changes one of
        // the values it set.
        timberTypeSpinner.setOnItemSelectedListener(new TimberTypeSelectionListener());
        qualitySpinner.setOnItemSelectedListener(new QualitySelectionListener());
        assortmentSpinner.setOnItemSelectedListener(new AssortmentSelectionListener());

        // Both halves of the log length range share the same reset rule.
        logLength1.addTextChangedListener(new LogLengthTextWatcher());
        logLength2.addTextChangedListener(new LogLengthTextWatcher());

        advancedCheckBox.setOnCheckedChangeListener(new AdvancedCheckListener());

        showAdvanced.setOnClickListener(new AdvancedToggleListener());

        btnSave.setOnClickListener(new SaveClickListener());

        btnStorageSearch.setOnClickListener(new StorageSearchClickListener());

    }

    /**
     * Opens a searchable list of the same storages as the spinner and copies the choice back into
     * the spinner.
     */
    class StorageSearchClickListener implements View.OnClickListener {

        /**
         * A null storage means the default entry at position 0. Any other storage is found by its
         * id in the storage adapter.
         */
        private void selectStorage(Storage storage) {
            final int pos = storage == null ? 0 : storageAdapter.getPositionForId(storage.getId());
            storageSpinner.setSelection(pos);
        }

        @Override
        public void onClick(View view) {
            // The dialog is created once and reused on later clicks.
            if (storageDialog == null) {
                storageDialog = SearchableListDialog.newInstance(storages, true, getString(R.string.default_storage));
                storageDialog.setTitle(getString(R.string.storage));
                storageDialog.setSelectionListener(
                        (SearchableListDialog.ItemSelectionListener<Storage>) storage -> selectStorage(storage));
            }

            // The isAdded check keeps a fast second tap from showing the dialog twice.
            if (!storageDialog.isAdded()) {
                storageDialog.show(getFragmentManager(), "storage_search");
            }
        }
    }

    /**
     * Delegates saving to the host activity, which is expected to call getSettings.
     */
    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            activity.onSaveClicked();
        }
    }

    /**
     * Keeps the advancedSettings field in step with the checkbox so that getSettings saves the
     * current choice.
     */
    class AdvancedCheckListener implements CheckBox.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            advancedSettings = isChecked;
            setAdvancedVisible(advancedSettings);
        }
    }

    /**
     * The text next to the checkbox toggles it, which then runs AdvancedCheckListener.
     */
    class AdvancedToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            advancedCheckBox.toggle();
        }
    }

    /**
     * Drops assortment presets when the user edits the log length by hand.
     */
    class LogLengthTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Only reacts while a length field has focus, meaning the user is typing.
            // AssortmentSelectionListener moves focus to the scroll view before it sets the
            // length, so its own change is not caught here.
            boolean isLengthFocused = logLength1.hasFocus() || logLength2.hasFocus();
            if (!isLengthFocused) return;
            // Only assortments with a ratio preset the length, so only those are reset when the
            // length is edited.
            if(selectedAssortment == null || selectedAssortment.getRatio() == null) return;
            ManualSettingsFragment.this.showAssortmentReset(logLength1);
        }
    }

    /**
     * Applies the chosen assortment's presets: the minimum becomes the timber type id, the maximum
     * becomes the quality id and the ratio becomes the log length. Each preset is applied only
     * when it is not null.
     */
    class AssortmentSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, final View view, final int position, final long id) {
            // Since lastAssortmentId is only ever -1, this early return happens for an id of -1
            // and leaves no assortment in effect.
            if (id == lastAssortmentId) {
                selectedAssortment = null;
                return;
            }

            // Takes focus away from the length fields first, so the setValue below does not
            // trigger LogLengthTextWatcher.
            scrollView.requestFocus();
            ViewUtils.hideKeyboard(getActivity());

            if (id != -1L) {
                Species assortment = (Species) assortmentSpinner.getSelectedItem();
                selectedAssortment = assortment;

                if (assortment.getMinimum() != null) {
                    // Records the id before changing the spinner. For example, a minimum of 5 sets
                    // lastTimberTypeId to 5, so when the timber type spinner reports id 5,
                    // TimberTypeSelectionListener returns early and the assortment stays.
                    lastTimberTypeId = assortment.getMinimum();
                    timberTypeSpinner.setSelection(timberTypeAdapter.getPositionForId(assortment.getMinimum()));
                }

                if (assortment.getMaximum() != null) {
                    lastQualityId = assortment.getMaximum();
                    qualitySpinner.setSelection(qualityAdapter.getPositionForId(assortment.getMaximum()));
                }

                // The ratio is narrowed to float before it becomes the log length.
                if (assortment.getRatio() != null) {
                    logLengthController.setValue(assortment.getRatio().floatValue());
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * A manual quality change drops the assortment when that assortment set the quality. Unlike
     * the timber type case, no popup is shown.
     */
    class QualitySelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, final View view, final int position, final long id) {
            // Ignores the selection that AssortmentSelectionListener made itself.
            if (id == lastQualityId) {
                return;
            }

            if (selectedAssortment != null && selectedAssortment.getMaximum() != null) {
                resetAssortmentSelection();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * A manual timber type change drops an assortment that set the timber type, and shows a popup
     * anchored at the selected item view.
     */
    class TimberTypeSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, final View view, final int position, final long id) {
            // Ignores the selection that AssortmentSelectionListener made itself.
            if (id == lastTimberTypeId) {
                return;
            }

            if (selectedAssortment != null && selectedAssortment.getMinimum() != null) {
                showAssortmentReset(view);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

	/**
	 * Layout that LazyInflateFragment inflates before it calls onInflated.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_manual_settings;
	}
}
