/*
 * Builds the settings form for a pile-with-culls measurement, fills it and writes the user's
 * choices back into the Measurement passed in the arguments. onInflated finds the views, builds
 * the three input controllers and the spinner adapters, and fills the form from saved preferences
 * or from the measurement (or restores the custom-field widgets after recreation). It attaches the
 * listeners only after that. getSettings validates every field and returns null on any error;
 * otherwise it mutates the shared Measurement and its single Pile and stores the values as
 * preferences for the next form. The spinner listeners share selectedAssortment and the last* ids:
 * an assortment presets timber type, quality and log length, and editing those by hand clears it
 * again.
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
import android.widget.TableRow;
import android.widget.TextView;

import ee.almemex.R;
import ee.almemex.SuperSettingsActivity;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.db.AssortmentLoader;
import ee.almemex.db.AssortmentStore;
import ee.almemex.detector.DetectorRepository;
import ee.almemex.dialogs.SearchableListDialog;
import ee.almemex.fieldwidgets.FieldWidget;
import ee.almemex.fieldwidgets.FieldWidgetsKt;
import ee.almemex.inject.Injector;
import ee.almemex.jni.LogDetector;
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
import ee.almemex.overlay.HeightValidator;
import ee.almemex.overlay.LongRangeInput;
import ee.almemex.overlay.NumberField;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.overlay.TooltipKt;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.EmailValidator;
import ee.almemex.util.FileUtils;
import ee.almemex.util.IntListPrefsKt;
import ee.almemex.util.ItemAdapter;
import ee.almemex.util.NamedItem;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.ProfileRepository;
import ee.almemex.util.ViewUtils;
import ee.almemex.color.Field;
import ee.almemex.color.MeasurementFormatter;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PileWithCullsSettingsFragment extends LazyInflateFragment {

    /**
     * Supplies the unit-system kind, which picks the default sizes and the reference-size check,
     * and the unit label for the reference-size help.
     */
    private MeasurementFormatter deviceProfile = Injector.component().measurementFormatter();

    /**
     * detectorEnabled decides whether the detector spinner can be changed and whether a selection
     * reaches LogDetector; weightEnabled mirrors the WEIGHT_FIELD feature and gates both the
     * weight row and weight parsing.
     */
    private boolean detectorEnabled, weightEnabled;

    /**
     * Set by the assortment listener and cleared by resetAssortment; the other listeners read its
     * minimum, maximum and ratio to decide whether a manual change must drop the assortment.
     */
    private Species selectedAssortment;
    private List<Species> assortments; //caching needed assorts here, for spinner adapter and assort selection

    private boolean hintsEnabled, defaultReferenceSize;

    private SuperSettingsActivity activity;
    private Context context;
    private View rootView;

    /**
     * Widgets for the profile's custom fields, appended to the settings table in onInflated; each
     * one takes part in fill, validation, preference saving and instance-state save/restore.
     */
    private List<FieldWidget> optionalSections;

    private HeightValidator refSizeController;
    private LongRangeInput logLengthController;
    private NumberField weightController;
    private ScrollView scrollView;
    private EditText refSizeField1, refSizeField2, logLengthField1, logLengthField2,
            commentField, weightField, coefField, heightLineStepField, filenameField, shipmentNumberField;
    private CheckBox advancedCheckBox, heightLinesCheckBox;
    private Spinner timberTypeSpinner, storageSpinner, timberQualitySpinner, assortmentSpinner, groupSpinner, detectorSpinner;
    //kept for the storage search dialog
    private List<Storage> storages;
    // adapters
    private ItemAdapter<TimberQuality> timberTypeAdapter;
    private ItemAdapter<Storage> storageAdapter;
    private ItemAdapter<NamedItem> detectorAdapter;
    private ItemAdapter<TimberType> timberQualityAdapter;
    private ItemAdapter<Species> assortmentAdapter;

    private HeightLinesCheckedListener heightLinesListener = new HeightLinesCheckedListener();
    //ids set by the assortment listener, so that its own programmatic selections do not reset the assortment
    private int lastTimberTypeId = -1;
    private int lastTimberQualityId = -1;
    private int lastAssortmentId = -1;

    //needed to disable minimum diameter detection option when reopening existing measurement
    private boolean editingExisting;
    private boolean minimumDiameterDetection;
    /**
     * True for a new measurement whose values come from preferences; false when editing, where
     * values come from the measurement and its hidden or unknown ids are added to the lists.
     */
    private boolean measureOnSave;

    private Measurement measurement;
    private Pile pileInfo;

    private PopupWindow popupWindow;

    //used for storage search
    private SearchableListDialog storageSearchDialog;

    /**
     * Loaded from the "advancedSettings" preference, updated by the advanced checkbox and written
     * back in getSettings, so the detail rows keep their last open or closed state.
     */
    private boolean advancedVisible;


    /**
     * The group is stored as the spinner position, so the order of the groups array in
     * setupAdapters is the group id: position 0 is the inventory label, 3 the uncategorized one.
     */
    private int selectedGroupPosition() {
        return groupSpinner.getSelectedItemPosition();
    }

    /**
     * Loads the visible items of each repository, adds the ids already used by an edited
     * measurement, then wraps each list in an adapter. Must run after the spinners are found and
     * before any ViewUtils.setSpinnerSelection, because selection is resolved by id inside these
     * adapters.
     */
    private void setupAdapters() {
        WoodTypeRepository tr = WoodTypeRepository.getInstance(context);
        WoodQualityRepository cr = WoodQualityRepository.getInstance(context);
        AssortmentStore sm = Injector.component().getAssortmentStore();
        List<TimberQuality> tt = tr.getVisibleTypes();   //adapter
        storages = StorageRepository.getInstance(context).getVisibleItems(); //adapter
        String[] groups = {getResources().getString(R.string.inventory), getResources().getString(R.string.incoming),
                getResources().getString(R.string.outgoing), getResources().getString(R.string.uncategorized)};  //adapter
        List<TimberType> cc = cr.getVisibleQualities(); //adapter
        assortments = sm.getVisible(); //adapter
        List<NamedItem> dd = DetectorRepository.getDetectors(context); //adapter

        // An id that the repository does not know gets a new item built from the id; one it knows
        // but hides is added as is. Without this the spinner could not show the saved value and
        // getSettings would overwrite it.
        if (!measureOnSave) { // when editing measurement, it's possible that the timber type of the
            // measurement is missing from the list of choosable timber types.
            //in that case it needs to be dynamically added to the internal list of choosable timber types.
            Integer timberTypeId = measurement.piles[0].getTimberTypeId();
            TimberQuality customTimberType = tr.findById(timberTypeId);
            //if the repository does not know the timber type, build it with a name resolved from its id
            if (customTimberType == null) {
                String  name = TimberQuality.formatLabel(context, timberTypeId);
                customTimberType = new TimberQuality(timberTypeId, name);
                tt.add(customTimberType);
            } else if (customTimberType.isHidden()) {
                tt.add(customTimberType);
            }
            //do the same for timber quality list
            Integer timberQualityId = measurement.piles[0].getTimberQualityId();
            // Timber quality and assortment are optional on the pile, so a null id adds nothing;
            // the timber type id is treated as always present.
            if (timberQualityId != null) {
                TimberType customQuality = cr.findById(timberQualityId);
                if (customQuality == null) {
                    String name = TimberType.formatLabel(context, timberQualityId);
                    customQuality = new TimberType(timberQualityId, name);
                    cc.add(customQuality);
                } else if (customQuality.isHidden()) {
                    cc.add(customQuality);
                }
            }
            //do the same for assortments list
            Integer assortId = measurement.piles[0].getAssortmentId();
            if (assortId != null) {
                Species customSpecies = sm.findById(assortId);
                if (customSpecies == null) {
                    String name = sm.nameFor(assortId);
                    customSpecies = new Species(assortId, name);
                    assortments.add(customSpecies);
                } else if (customSpecies.isHidden()) {
                    assortments.add(customSpecies);
                }
            }
        }
        // The boolean given to ItemAdapter differs per list: storage, quality and assortment pass
        // true, timber type and detector pass false; the storage adapter also gets
        // R.string.default_storage as its prompt text.
        timberTypeAdapter = new ItemAdapter(context, false, tt);
        storageAdapter = new ItemAdapter(context, true, storages);
        storageAdapter.setPromptText(getString(R.string.default_storage));
        ArrayAdapter groupAdapter = new ArrayAdapter<>(context, R.layout.widget_spinner_item_default, groups);
        groupAdapter.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);
        timberQualityAdapter = new ItemAdapter(context, true, cc);
        assortmentAdapter = new ItemAdapter(context, true, assortments);
        detectorAdapter = new ItemAdapter(context, false, dd);

        timberTypeSpinner.setAdapter(timberTypeAdapter);
        storageSpinner.setAdapter(storageAdapter);
        groupSpinner.setAdapter(groupAdapter);
        timberQualitySpinner.setAdapter(timberQualityAdapter);
        assortmentSpinner.setAdapter(assortmentAdapter);
        detectorSpinner.setAdapter(detectorAdapter);
    }

    /**
     * Clearing lastAssortmentId before selecting position 0 lets the assortment listener ignore
     * the resulting callback when its id is -1, so the reset does not re-apply a species.
     */
    private void resetAssortment() {
        lastAssortmentId = -1;
        assortmentSpinner.setSelection(0);
        selectedAssortment = null;
    }

    /**
     * Used when the user changes timber type or log length against the chosen assortment; the
     * reset happens first, and the popup is kept in popupWindow so onPause can dismiss it.
     */
    private void showAssortmentResetToast(View anchor) {
        resetAssortment();
        String toastMessage = context.getString(R.string.assortment_reset);
        popupWindow = PopupHelper.createPopup(context, toastMessage);
        //show the popup next to the given anchor view
        PopupHelper.showTimed(popupWindow, anchor, 3200);
    }

    private void restoreSections(Bundle savedInstanceState) {
        if (optionalSections != null) {
            for (FieldWidget section : optionalSections) {
                section.restoreState(savedInstanceState);
            }
        }
    }

    /**
     * onInflated first sets the weight row from weightEnabled alone; this method, called through
     * updateAdvancedRows, then also hides it whenever the advanced rows are closed.
     */
    private void setDetailRowsVisible(boolean visible) {
        //the weight row is shown only when the weight feature is enabled
        int main = visible ? View.VISIBLE : View.GONE;
        int weight = visible && weightEnabled ? View.VISIBLE : View.GONE;

        rootView.findViewById(R.id.tr_filename).setVisibility(main);
        rootView.findViewById(R.id.tr_storage).setVisibility(main);
        rootView.findViewById(R.id.tr_group).setVisibility(main);
        rootView.findViewById(R.id.tr_timber_quality).setVisibility(main);
        rootView.findViewById(R.id.tr_comment).setVisibility(main);
        rootView.findViewById(R.id.tr_shipment_number).setVisibility(main);
        rootView.findViewById(R.id.tr_weight).setVisibility(weight);
    }



    private void updateAdvancedRows() {
        advancedCheckBox.setChecked(advancedVisible);
        setDetailRowsVisible(advancedVisible);
    }

    /**
     * Fills the form from the measurement being edited. Optional values that are null leave the
     * field as the controller built it.
     */
    private void fillFromMeasurement() {
        updateAdvancedRows();

        if (measurement.getReferenceSize() != null) {
            refSizeController.setValue(measurement.getReferenceSize());
        }
        ViewUtils.setSpinnerSelection(timberTypeSpinner, pileInfo.getTimberTypeId());

        if (pileInfo.getLogLength() != null) {
            logLengthController.setValue(pileInfo.getLogLength());
        }
        // The pile stores the coefficient as a fraction and the form shows whole percent: 0.61
        // times 100 with pattern "0" gives "61". Locale.US keeps the format free of locale
        // grouping or decimal marks.
        if (pileInfo.getCoefficient() != null) {
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            decimalFormat.applyPattern("0");
            String coefStr = decimalFormat.format(pileInfo.getCoefficient() * 100);
            coefField.setText(coefStr);
        }
        // The checkbox listener is attached only at the end of onInflated, so the step field and
        // its unit are made visible here by hand.
        if (measurement.getHeightLineStep() != null) {
            heightLinesCheckBox.setChecked(true);
            heightLineStepField.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.text_height_line_step_unit).setVisibility(View.VISIBLE);
            heightLineStepField.setText(measurement.getHeightLineStep().toString());
        }
        // A measurement without a detector id falls back to the last detector kept in preferences,
        // default 0.
        int detector = measurement.getDetectorId() == null ? PreferencesProvider.getPreferences(context).getInt("detector", 0)
                : measurement.getDetectorId();
        ViewUtils.setSpinnerSelection(detectorSpinner, detector);
        filenameField.setText(measurement.getPictureName());
        ViewUtils.setSpinnerSelection(storageSpinner, measurement.getStorageId());
        int group = measurement.getGroupId();
        groupSpinner.setSelection(group);

        ViewUtils.setSpinnerSelection(timberQualitySpinner, pileInfo.getTimberQualityId());

        ViewUtils.setSpinnerSelection(assortmentSpinner, pileInfo.getAssortmentId());

        if (measurement.getShipmentNumber() != null) {
            shipmentNumberField.setText(measurement.getShipmentNumber());
        }

        if (measurement.getWeight() != null) {
            weightController.setValue(measurement.getWeight());
        }
        //filling in comment for edit operation
        if (measurement.getComment() != null) {
            commentField.setText(measurement.getComment());
        }
    }

    /**
     * Fills the form for a new measurement from the values saved by the last successful
     * getSettings. The filename argument is the picture name already set on the measurement.
     */
    private void fillFromPreferences(String filename) {
        updateAdvancedRows();

        SharedPreferences prefs = PreferencesProvider.getPreferences(context);

        // Defaults used before anything was saved: when getUnitSystemKind returns 65536 the
        // reference size is 1.0 and the log length 3.0, otherwise 1.22 and 3.05.
        boolean metric = deviceProfile.getUnitSystemKind() == 65536;
        double defRef = metric ? 1.0d : 1.22d;
        double refSize = prefs.getFloat("lastUsedRefSize", (float) defRef);
        refSizeController.setValue(refSize);

        int timberType = prefs.getInt("timberType", -1);
        ViewUtils.setSpinnerSelection(timberTypeSpinner, timberType);

        double defLength = metric ? 3.0d : 3.05d;
        double length = prefs.getFloat("lastUsedLogLength", (float) defLength);
        logLengthController.setValue(length);

        // The saved fraction is turned into whole percent as in fillFromMeasurement: 0.61 becomes
        // "61". It is written only with REMEMBER_COEF; otherwise the field keeps what the layout
        // gave it.
        float defCoef = 0.61f;
        double coef = prefs.getFloat("lastUsedCoef", defCoef) * 100;
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("0");
        String coefStr = decimalFormat.format(coef);
        if (FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.REMEMBER_COEF)) {
            coefField.setText(coefStr);
        }

        boolean markHeights = prefs.getBoolean("mark_heights", false);
        heightLinesCheckBox.setChecked(markHeights);
        // setChecked here cannot reach heightLinesListener because listeners are attached later in
        // onInflated, so it is called directly to show or hide the step field and unit.
        heightLinesListener.onCheckedChanged(heightLinesCheckBox, markHeights);
        // Defaults to 3.0 and is written with the pattern "0.##", so the field shows the step with
        // at most two decimals.
        float heightLineStep = prefs.getFloat("last_used_height_width_step", 3.0f);
        String heightStepStr = EmailValidator.format(heightLineStep, "0.##");
        heightLineStepField.setText(heightStepStr);

        int detector = prefs.getInt("detector", 0);
        ViewUtils.setSpinnerSelection(detectorSpinner, detector);

        filenameField.setText(filename);

        int storageId = prefs.getInt("storage", -1);
        ViewUtils.setSpinnerSelection(storageSpinner, storageId);

        shipmentNumberField.setText(prefs.getString("shipmentNumber", ""));

        if (prefs.contains("weight")) {
            double weight = prefs.getFloat("weight", 1000);
            weightController.setValue(weight);
        }

        // Without a saved group, position 3 is selected, the fourth entry, which is the
        // uncategorized label.
        int groupId = prefs.getInt("group", 3);
        groupSpinner.setSelection(groupId);
        int timberQualityId = prefs.getInt("timberQuality", -1);
        ViewUtils.setSpinnerSelection(timberQualitySpinner, timberQualityId);

        int assortmentId = prefs.getInt("assortment", -1);
        ViewUtils.setSpinnerSelection(assortmentSpinner, assortmentId);
    }

    /**
     * Returns the trimmed filename, or null after putting an error on the field. An unchanged
     * picture name is accepted without checks, so re-saving an existing measurement does not trip
     * the file-exists rule.
     */
    private String validateFilename() {
        Storage storage = (Storage) storageSpinner.getSelectedItem();
        String folder = PictureFiles.getMeasurementDir(context, selectedGroupPosition(), storage);
        String filename = filenameField.getText().toString().trim();

        boolean filenameValid = true;

        if (!filename.equals(measurement.getPictureName())) {

            if (filename.length() == 0) {
                filenameValid = false;
                filenameField.setError(context.getString(R.string.empty_filename_error));

            } else if (filename.length() >= 120) {
                filenameValid = false;
                filenameField.setError(getString(R.string.name_too_long));

            } else if (FileUtils.containsIllegalChar(filename)) {
                filenameValid = false;
                filenameField.setError(context.getString(R.string.illegal_characters_in_name));

            } else if (folder != null) {
                File photoFile = new File(folder + filename + "." + measurement.getExtension());
                if (photoFile.exists()) {
                    filenameValid = false;
                    filenameField.setError(context.getString(R.string.file_exists));
                }
            }
        }

        if (filenameValid) {
            return filename;
        }
        return null;
    }

    @Override
    public Measurement getSettings() {
        boolean hasErrors = false;

        // get reference size
        Double refSize = refSizeController.getValue();
        if (refSize == null) {
            refSizeController.focus();
            hasErrors = true;
        }

        // get log length
        Double length = logLengthController.getValue();
        if (length == null) {
            logLengthController.focus();
            hasErrors = true;
        }

        // get log weight
        Double weight = null;
        if (weightEnabled) {
            NumberField.ParseResult parseResult = weightController.parseInput();
            if (parseResult.valid) {
                weight = parseResult.value;
            } else {
                weightController.focus();
                hasErrors = true;
            }
        }

        // get coefficient, comma is replaced by period
        Double coef = null;
        // A comma is accepted as the decimal mark. The entry is percent rounded to a whole number:
        // "61,4" becomes 61 and coef 0.61, while "150" gives 1.5 and is flagged for exceeding 100.
        String coefStr = coefField.getText().toString().trim().replace(",", ".");
        if (coefStr.equals("")) {
            coefField.setError(getString(R.string.cannot_be_blank));
            coefField.requestFocus();
            hasErrors = true;
        } else {
            try {
                long ci = Math.round(Double.valueOf(coefStr));
                coef = ci / 100.0;
                if(ci > 100) {
                    hasErrors = true;
                    String errMsg = getString(R.string.higher_than_max_warning);
                    errMsg = String.format(errMsg, Integer.valueOf(100));
                    coefField.setError(errMsg);
                    coefField.requestFocus();
                }
            } catch (NumberFormatException e) {
                hasErrors = true;
                coefField.setError(getString(R.string.invalid_value));
            }
        }


        String filename = validateFilename();
        if (filename == null) {
            hasErrors = true;

        } else {
            measurement.setPictureName(filename);
        }

        //Check height line step field
        Double step = null;
        // The step is read only while height lines are checked; otherwise it stays null, which
        // clears the measurement's height-line step below. Steps below 0.1 are rejected.
        if (heightLinesCheckBox.isChecked()) {
            String heightStepString = heightLineStepField.getText().toString();
            if (heightStepString.length() == 0) {
                hasErrors = true;
                heightLineStepField.setError(context.getString(R.string.cannot_be_blank));
            } else {
                try {
                    step = Double.parseDouble(heightStepString);
                    if (step < 0.1) {
                        hasErrors = true;
                        heightLineStepField.setError(getString(R.string.invalid_value));
                    }
                } catch (NumberFormatException e) {
                    hasErrors = true;
                    heightLineStepField.setError(getString(R.string.invalid_value));
                }
            }
        }

        // A widget that returns null marks an error; it is expected to show its own message, since
        // nothing here sets one.
        List<CustomFieldEntry> customFields = new ArrayList<>();
        if (optionalSections != null) {
            for (FieldWidget section : optionalSections) {
                CustomFieldEntry entry = section.getValue();
                if (entry == null) {
                    hasErrors = true;
                } else {
                    customFields.add(entry);
                }
            }
        }

        if (hasErrors) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            return null;
        }

        //an assortment is required
        Integer assortId = ViewUtils.getSelectedItemIdOrNull(assortmentSpinner);
        if(assortId == null) {
            PopupHelper.makeToast(context, R.string.warning_assortment_required, true).show();
            return null;
        }

        // get detector
        int detector = (int) detectorSpinner.getSelectedItemId();

        // get shipment number
        String shipmentNumberString = shipmentNumberField.getText().toString().trim();
        if (shipmentNumberString.isEmpty()) {
            shipmentNumberString = null;
        }

        // handle empty comment
        String comment = commentField.getText().toString().trim();
        if (comment.isEmpty()) {
            comment = null;
        }

        measurement.setType(8);
        // The form has no reference, formula or contour choice: a reference line of the size
        // entered, log volumes from the log length (formula 0) and the automatic contour.
        measurement.setRefType(0);
        measurement.setFormula(0);
        measurement.setUseAutoContour(true);
        //fields submitted from the form
        measurement.setReferenceSize(refSize);

        measurement.setTimberTypeId((int) timberTypeSpinner.getSelectedItemId());

        measurement.setHeightLineStep(step);


        // An edited measurement keeps its stored detector id. A new one gets the spinner's id only
        // with the minimum-diameter feature, otherwise 0.
        if (!editingExisting) {
            if (minimumDiameterDetection) {
                measurement.setDetectorId(Integer.valueOf(detector));
            } else {
                measurement.setDetectorId(0);
            }
        }

        measurement.setPictureName(filename);
        measurement.setStorageId(ViewUtils.getSelectedItemIdOrNull(storageSpinner));

        measurement.setGroupId(selectedGroupPosition());

        measurement.setComment(comment);
        // weight is null when the weight field is disabled
        measurement.setWeight(weight);
        measurement.setShipmentNumber(shipmentNumberString);
        // The measurement is given a one-element pile array holding pileInfo, so the pile values
        // set next are the ones the measurement carries.
        measurement.piles = new Pile[]{pileInfo};
        pileInfo.setLogLength(length);
        pileInfo.setCoefficient(coef);
        pileInfo.setTimberTypeId((int)timberTypeSpinner.getSelectedItemId());
        pileInfo.setTimberQualityId(ViewUtils.getSelectedItemIdOrNull(timberQualitySpinner));
        pileInfo.setAssortmentId(assortId);
        //if assortment is selected, then use timber weight coef from there
        if(assortId != null) {
            for (Species sp : assortments) {
                if (sp.getId() == assortId) {
                    measurement.setWeightCoef(sp.getScale());
                }
            }
        }
        else {
            measurement.setWeightCoef(null);
        }

        measurement.setCustomFieldEntries(customFields);

        // These keys are the ones fillFromPreferences reads, so the next new measurement starts
        // with these values; the step is stored only when the measurement uses height lines.
        SharedPreferences.Editor prefsEditor = PreferencesProvider.getPreferences(context).edit();
        prefsEditor.putBoolean("advancedSettings", advancedVisible);
        prefsEditor.putFloat("lastUsedRefSize", refSize.floatValue());
        prefsEditor.putInt("timberType", (int) timberTypeSpinner.getSelectedItemId());
        prefsEditor.putFloat("lastUsedCoef", coef.floatValue());
        prefsEditor.putFloat("lastUsedLogLength", length.floatValue());
        prefsEditor.putBoolean("mark_heights", TypePredicatesKt.getDoesUseHeightLines(this.measurement));
        if (TypePredicatesKt.getDoesUseHeightLines(this.measurement)) {
            prefsEditor.putFloat("last_used_height_width_step", this.measurement.getHeightLineStep().floatValue());
        }
        if (this.measurement.getDetectorId() != null) {
            prefsEditor.putInt("detector", this.measurement.getDetectorId());
        }
        IntListPrefsKt.putIntOrRemove(prefsEditor, "storage", this.measurement.getStorageId());
        prefsEditor.putInt("group", this.measurement.getGroupId());
        IntListPrefsKt.putIntOrRemove(prefsEditor, "timberQuality", pileInfo.getTimberQualityId());
        IntListPrefsKt.putIntOrRemove(prefsEditor, "assortment", pileInfo.getAssortmentId());
        IntListPrefsKt.putDoubleOrRemove(prefsEditor, "weight", this.measurement.getWeight());
        prefsEditor.putString("shipmentNumber", this.measurement.getShipmentNumber());
        if (optionalSections != null) {
            for (FieldWidget section : optionalSections) {
                section.saveTo(prefsEditor);
            }
        }
        prefsEditor.apply();

        return measurement;
    }

    /**
     * A still-visible assortment-reset popup is dismissed so it does not remain over the screen
     * after the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Section states go into the bundle before the superclass saves its own; onInflated hands the
     * bundle to restoreSections instead of refilling from preferences or the measurement.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (optionalSections != null) {
            for (FieldWidget section : optionalSections) {
                section.saveState(outState);
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onInflated(View rootView, Bundle savedInstanceState) {
        if (getActivity() == null) {
            return;
        }

        this.rootView = rootView;
        this.context = this.getActivity();
        this.activity = (SuperSettingsActivity) getActivity();

        //the measurement being started or edited
        Bundle args = getArguments();
        measurement = (Measurement) args.getSerializable("measurement");
        Pile[] piles = measurement.piles;
        // Without piles a new Pile is used; getSettings later installs it as the measurement's
        // only pile.
        if(piles == null) {
            this.pileInfo = new Pile();
        }
        else {
            this.pileInfo = piles[0];
        }

        MeasureMode measureIntentMode = (MeasureMode) args.getSerializable("measure_intention");
        boolean settingsTurnedOn = args.getBoolean("settings_on_start_of_measurement", false);
        // Values come from preferences either when saving without measuring, or when measuring
        // after capture with settings shown at the start; every other intention, including
        // EDIT_EXISTING, fills from the measurement.
        measureOnSave = measureIntentMode == MeasureMode.SAVE_WITHOUT_MEASURING
                || measureIntentMode == MeasureMode.MEASURE_AFTER_CAPTURE && settingsTurnedOn;
        FeatureRegistry r = FeatureRegistry.INSTANCE;
        minimumDiameterDetection = r.isFeatureEnabled(CoreFeature.MINIMUM_DIAMETER_DETECTION);
        editingExisting = measureIntentMode == MeasureMode.EDIT_EXISTING;

        // The detector can be changed only with the minimum-diameter feature and only for a new
        // pass (measureOnSave or settings on start); otherwise the spinner is shown disabled.
        detectorEnabled = minimumDiameterDetection && (measureOnSave || settingsTurnedOn);

        advancedVisible = PreferencesProvider.getPreferences(context).getBoolean("advancedSettings", false);
        hintsEnabled = DeviceUtils.isPhone(context);
        // Only for an edited measurement with a reference size: e.g. 1.0 with a unit-system kind
        // of 131072 gives true, while 1.22 or any other kind gives false. The flag is passed to
        // HeightValidator.
        if (!measureOnSave && measurement.getReferenceSize() != null) {
            boolean defUnit = deviceProfile.getUnitSystemKind() == 131072;
            double ref = measurement.getReferenceSize();
            defaultReferenceSize = ref >= 0.99f && ref <= 1.21f;
            defaultReferenceSize = defaultReferenceSize && defUnit;
        }
        weightEnabled = r.isFeatureEnabled(CoreFeature.WEIGHT_FIELD);

        scrollView = (ScrollView) rootView.findViewById(R.id.scroll);

        refSizeField1 = (EditText) rootView.findViewById(R.id.ed_ref_size1);
        refSizeField2 = (EditText) rootView.findViewById(R.id.ed_ref_size2);
        timberTypeSpinner = (Spinner) rootView.findViewById(R.id.spn_timber_type);
        logLengthField1 = (EditText) rootView.findViewById(R.id.ed_log_length1);
        logLengthField2 = (EditText) rootView.findViewById(R.id.ed_log_length2);
        timberQualitySpinner = (Spinner) rootView.findViewById(R.id.spn_timber_quality);
        assortmentSpinner = (Spinner) rootView.findViewById(R.id.spn_assortment);
        coefField = (EditText) rootView.findViewById(R.id.ed_coef);
        heightLinesCheckBox = (CheckBox) rootView.findViewById(R.id.cb_use_height_lines);
        heightLineStepField = (EditText) rootView.findViewById(R.id.ed_height_line_step);
        detectorSpinner = (Spinner) rootView.findViewById(R.id.spn_detector);
        advancedCheckBox = (CheckBox) rootView.findViewById(R.id.cb_show_advanced);
        filenameField = (EditText) rootView.findViewById(R.id.ed_filename);
        storageSpinner = (Spinner) rootView.findViewById(R.id.spn_storage);

        shipmentNumberField = (EditText) rootView.findViewById(R.id.ed_shipment_number);

        TableRow weightRow = (TableRow) rootView.findViewById(R.id.tr_weight);

        weightField = (EditText) rootView.findViewById(R.id.ed_weight);
        TextView weightUnitText = (TextView) rootView.findViewById(R.id.text_weight_unit);
        groupSpinner = (Spinner) rootView.findViewById(R.id.spn_group);
        commentField = (EditText) rootView.findViewById(R.id.ed_comment);

        View showAdvancedText = rootView.findViewById(R.id.text_show_advanced);
        TextView refHeight = (TextView) rootView.findViewById(R.id.text_ref_size);
        TextView unit1 = (TextView) rootView.findViewById(R.id.text_ref_size_unit1);
        TextView unit2 = (TextView) rootView.findViewById(R.id.text_ref_size_unit2);

        TextView logLengthText = (TextView) rootView.findViewById(R.id.text_log_length);
        TextView logLengthUnit1 = (TextView) rootView.findViewById(R.id.text_log_length_unit1);
        TextView logLengthUnit2 = (TextView) rootView.findViewById(R.id.text_log_length_unit2);

        View btnSave = rootView.findViewById(R.id.btn_save);
        View btnSearchStorage = rootView.findViewById(R.id.imgbtn_search);

        TableLayout table = (TableLayout) rootView.findViewById(R.id.tl_settings);

        // put custom field widgets into the settings table
        ProfileRepository profileRepository = Injector.component().profileRepository();
        AssortmentLoader assortmentLoader = new AssortmentLoader(context, profileRepository);
        List<CustomField> customFields = assortmentLoader.load();
        // The widgets are created from the profile's custom fields and appended after the fixed
        // rows of the table.
        optionalSections = FieldWidgetsKt.createFieldWidgets(context, customFields);
        for (FieldWidget section : optionalSections) {
            section.addView2(table);
        }

        // if minimum diameter extension not enabled, hide detector setting
        rootView.findViewById(R.id.tr_detector)
                .setVisibility(minimumDiameterDetection ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tr_weight)
                .setVisibility(weightEnabled ? View.VISIBLE : View.GONE);

        detectorSpinner.setEnabled(detectorEnabled);

        // Phones get hint text and fixed widths on the edit fields.
        if (hintsEnabled) {
            refSizeField1.setHint(R.string.reference_size);
            refSizeField1.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            refSizeField2.setHint(R.string.reference_size);
            refSizeField2.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            logLengthField1.setHint(R.string.log_length);
            logLengthField1.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            logLengthField2.setHint(R.string.log_length);
            logLengthField2.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            filenameField.setHint(R.string.file_name);
            commentField.setHint(R.string.comment);
            coefField.setHint(R.string.pile_coefficient);
            coefField.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            shipmentNumberField.setHint(R.string.shipment_number);
            weightField.setHint(context.getString(R.string.weight) + " - " + context.getString(R.string.kg));
            weightField.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
        }
        refSizeController = new HeightValidator(context, refSizeField1, unit1, refSizeField2, unit2,
                defaultReferenceSize);
        logLengthController = new LongRangeInput(context, logLengthField1, logLengthUnit1, logLengthField2, logLengthUnit2);
        weightController = new NumberField(context, weightField, weightUnitText, deviceProfile.getUnitSystem());
        setupAdapters();

        ViewUtils.setupScrollFocus(activity, scrollView);

        // On first creation the form is filled and each custom field gets the measurement's value
        // for its key together with measureOnSave; after recreation only the custom fields restore
        // their state from the bundle.
        if (savedInstanceState == null) {
            if (measureOnSave) {
                fillFromPreferences(this.measurement.getPictureName());
            } else {
                fillFromMeasurement();
            }

            for (FieldWidget section : optionalSections) {
                section.setValue(measureOnSave, TypePredicatesKt.getCustomFieldValue(this.measurement, section.getKey()));
            }
        } else {
            restoreSections(savedInstanceState);
        }

        String refHeightText = getString(R.string.pile_settings_reference_size_help,
                deviceProfile.preferredUnitLabel(Field.Diameter.INSTANCE));
        TooltipKt.setTooltipOnClick(context, refHeight, refHeightText);
        TooltipKt.setTooltipResOnClick(context, logLengthText, R.string.pile_settings_log_length_help);

        timberTypeSpinner.setOnItemSelectedListener(new TimberTypeItemSelectedListener());
        timberQualitySpinner.setOnItemSelectedListener(new TimberQualityItemSelectedListener());
        assortmentSpinner.setOnItemSelectedListener(new AssortmentItemSelectedListener());
        logLengthField1.addTextChangedListener(new LogLengthTextWatcher());
        logLengthField2.addTextChangedListener(new LogLengthTextWatcher());
        heightLinesCheckBox.setOnCheckedChangeListener(heightLinesListener);
        detectorSpinner.setOnItemSelectedListener(new DetectorItemSelectedListener());

        advancedCheckBox.setOnCheckedChangeListener(new AdvancedCheckedListener());
        showAdvancedText.setOnClickListener(new AdvancedToggleClickListener());
        btnSave.setOnClickListener(new SaveClickListener());

        btnSearchStorage.setOnClickListener(new StorageSearchClickListener());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pile_with_culls_settings;
    }

    /**
     * A timber type set by the assortment listener matches lastTimberTypeId and is ignored. Any
     * other type, while the chosen assortment fixes a type through getMinimum, drops the
     * assortment and shows the reset popup.
     */
    class TimberTypeItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            if (id == lastTimberTypeId) {
                return;
            } else if (selectedAssortment != null && selectedAssortment.getMinimum() != null) {
                showAssortmentResetToast(view);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Same rule as the timber type listener but for the assortment's getMaximum, and the
     * assortment is reset without a popup.
     */
    class TimberQualityItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (id == lastTimberQualityId) {
                return;
            } else if (selectedAssortment != null && selectedAssortment.getMaximum() != null) {
                resetAssortment();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    class AssortmentItemSelectedListener implements AdapterView.OnItemSelectedListener {

        /**
         * Applies a chosen assortment: it sets selectedAssortment and copies its minimum, maximum
         * and ratio into timber type, timber quality and log length. The last* ids are written
         * before each setSelection, so the type and quality listeners see their own id and leave
         * the assortment alone.
         */
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (id == lastAssortmentId) {
                return;
            }
            // Moving focus to the scroll view takes it off the log-length fields; the log-length
            // watcher acts only while one of them has focus, so the setValue below does not reset
            // the assortment.
            scrollView.requestFocus();
            ViewUtils.hideKeyboard(getActivity());
            // An id of -1 leaves the previous selectedAssortment in place; it is cleared only by
            // resetAssortment.
            if (id != -1) {
                Species species = (Species) assortmentSpinner.getSelectedItem();
                selectedAssortment = species;
                if (species.getMinimum() != null) {
                    lastTimberTypeId = species.getMinimum();
                    timberTypeSpinner.setSelection(timberTypeAdapter.getPositionForId(species.getMinimum()));
                }
                if (species.getMaximum() != null) {
                    lastTimberQualityId = species.getMaximum();
                    timberQualitySpinner.setSelection(timberQualityAdapter.getPositionForId(species.getMaximum()));
                }
                if (species.getRatio() != null) {
                    logLengthController.setValue(species.getRatio().floatValue());
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    class LogLengthTextWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * Only typing by the user counts: without focus on either log-length field the change came
         * from code. A manual edit while the assortment prescribes a length through getRatio drops
         * the assortment and anchors the popup at the first log-length field.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!logLengthField1.hasFocus() && !logLengthField2.hasFocus()) {
                return;
            }
            if (selectedAssortment == null) {
                return;
            }
            if (selectedAssortment.getRatio() == null) {
                return;
            }
            showAssortmentResetToast(logLengthField1);
        }

        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Clicking the label toggles the checkbox, whose AdvancedCheckedListener then updates
     * advancedVisible and the rows.
     */
    class AdvancedToggleClickListener implements View.OnClickListener {
        public void onClick(View v) {
            advancedCheckBox.toggle();
        }
    }

    class AdvancedCheckedListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            advancedVisible = isChecked;
            setDetailRowsVisible(advancedVisible);
        }
    }

    class SaveClickListener implements View.OnClickListener {
        public void onClick(View view) {
            activity.onSaveClicked();
        }

    }


    /**
     * INVISIBLE rather than GONE keeps the space of the step field and unit, so the row does not
     * change size when the box is toggled.
     */
    class HeightLinesCheckedListener implements CompoundButton.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int visibility = isChecked ? View.VISIBLE : View.INVISIBLE;
            heightLineStepField.setVisibility(visibility);
            rootView.findViewById(R.id.text_height_line_step_unit).setVisibility(visibility);
        }
    }

    /**
     * Applies the detector choice at once to the LogDetector of the running detection, looked up
     * by the "detection_id" argument; id 1 turns narrow mode on and any other id turns it off.
     */
    private class DetectorItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (minimumDiameterDetection && detectorEnabled) {
                LogDetector logDetector = LogDetector.getInstance(getArguments().getLong(
                        "detection_id"));
                logDetector.setNarrowEnabled(id == 1);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * The dialog is built once over the cached storages list and reused; the isAdded check keeps a
     * second tap from showing it again while it is open.
     */
    class StorageSearchClickListener implements View.OnClickListener {

        /**
         * A null choice selects position 0; any other storage is located in the storage adapter by
         * its id.
         */
        private void selectStorage(Storage s) {
            int index = s == null ? 0 :
                    storageAdapter.getPositionForId(s.getId());
            storageSpinner.setSelection(index);
        }

        @Override
        public void onClick(View v) {
            if (storageSearchDialog == null) {
                storageSearchDialog = SearchableListDialog.newInstance(storages, true, getString(R.string.default_storage));
                storageSearchDialog.setTitle(getString(R.string.storage));
                storageSearchDialog.setSelectionListener(
                        (SearchableListDialog.ItemSelectionListener<Storage>) storage -> selectStorage(storage));
            }
            if (!storageSearchDialog.isAdded()) {
                storageSearchDialog.show(getFragmentManager(), "storage_search");
            }
        }
    }
}
