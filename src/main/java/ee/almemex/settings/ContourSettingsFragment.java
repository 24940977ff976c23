/*
 * Builds and runs the settings form for a contour pile measurement: it inflates the layout, wires
 * the value controllers, spinners and custom field widgets, and fills them either from the last
 * values saved in SharedPreferences (save-without-measuring) or from the measurement being edited.
 * getSettings validates every field, writes the results into the shared measurement and pile
 * objects, stores the last-used values back into preferences and returns the measurement, or null
 * if any field was rejected. Picking an assortment pushes its timber type, quality and log length
 * into the other inputs. Changing one of those inputs by hand afterwards clears the assortment
 * again. onInflated must run before any other method, because it sets every view, controller and
 * flag the rest of the code reads.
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
import ee.almemex.dialogs.SearchableListDialog;
import ee.almemex.fieldwidgets.FieldWidget;
import ee.almemex.fieldwidgets.FieldWidgetsKt;
import ee.almemex.inject.Injector;
import ee.almemex.models.CustomField;
import ee.almemex.models.CustomFieldEntry;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.models.Species;
import ee.almemex.models.Storage;
import ee.almemex.models.TimberQuality;
import ee.almemex.models.TimberType;
import ee.almemex.models.TypePredicatesKt;
import ee.almemex.overlay.HeightValidator;
import ee.almemex.overlay.LongRangeInput;
import ee.almemex.overlay.NumberField;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.overlay.TooltipKt;
import ee.almemex.repo.StorageRepository;
import ee.almemex.repo.WoodQualityRepository;
import ee.almemex.repo.WoodTypeRepository;
import ee.almemex.util.EmailValidator;
import ee.almemex.util.FileUtils;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.IntListPrefsKt;
import ee.almemex.util.ItemAdapter;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.ProfileRepository;
import ee.almemex.util.ViewUtils;
import ee.almemex.color.Field;
import ee.almemex.color.MeasurementFormatter;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;
import ee.almemex.util.features.ToolFeature;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The layout comes from getLayoutId and all setup happens in onInflated. getSettings is the
 * outward entry point, and its result is only non-null when every input passes validation.
 */
public class ContourSettingsFragment extends LazyInflateFragment {

    /**
     * Each controller wraps a pair of edit fields and unit labels. They are built in onInflated
     * after the views are found and before the fill methods call setValue on them.
     */
    private HeightValidator refSizeController;
    private LongRangeInput logLengthController;
    private NumberField weightController;

    private EditText refSizeEdit1;
    private EditText refSizeEdit2;
    private CheckBox automaticAreaCheck;
    private Spinner timberTypeSpinner, storageSpinner, qualitySpinner, groupSpinner, assortmentSpinner;
    private EditText logLengthEdit1, logLengthEdit2, coefEdit, filenameEdit, commentEdit, shipmentEdit;
    private CheckBox heightLinesCheck;
    private EditText heightStepEdit;
    private CheckBox advancedCheck;
    private EditText weightEdit;

    /**
     * The adapters are kept as fields because the selection listeners and the storage dialog map
     * item ids back to spinner positions through getPositionForId.
     */
    private ItemAdapter<TimberQuality> timberTypeAdapter;
    private ItemAdapter<Storage> storageAdapter;
    private ItemAdapter<TimberType> qualityAdapter;
    private ItemAdapter<Species> assortmentAdapter;
    private List<Species> assortmentItems;
    private List<Storage> storageItems;
    /**
     * Set by AssortmentSelectedListener and cleared by resetAssortment. The type, quality and log
     * length listeners check it to decide whether a manual change conflicts with the chosen
     * assortment.
     */
    private Species selectedAssortment;
    private List<FieldWidget> fieldWidgets;

    private SearchableListDialog storageDialog;
    private PopupWindow infoPopup;

    /**
     * Initialized from the injector when the fragment is constructed, so it is already usable
     * before onInflated runs.
     */
    private MeasurementFormatter userSettings = Injector.component().measurementFormatter();

    private ScrollView scrollView;

    /**
     * Kept as a single field so fillFromPreferences can call it directly to sync the step field's
     * visibility; the same instance is registered as the checkbox listener later in onInflated.
     */
    private HeightLinesCheckListener heightLinesListener = new HeightLinesCheckListener();
    /**
     * These hold the ids the assortment listener is about to select programmatically. The type,
     * quality and assortment listeners compare the incoming id with them and return early, so an
     * assortment's own changes do not trigger a reset. -1 means nothing has been recorded yet.
     */
    private int lastTimberTypeId = -1;
    private int lastQualityId = -1;
    private int lastAssortmentId = -1;

    private Context context;
    private SuperSettingsActivity activity;
    private Measurement measurement;
    private Pile pile;
    private View rootView;
    /**
     * The flags below are set once in onInflated. saveWithoutMeasuring decides whether the form is
     * filled from preferences or from the measurement, and whether populateSpinners adds the
     * measurement's current ids to the lists.
     */
    private boolean metricUnits;
    private boolean defaultRefSize;
    private boolean weightFieldEnabled;
    private boolean advancedVisible;
    private boolean advancedFieldsAllowed;
    private boolean saveWithoutMeasuring;

    /**
     * Copies the edited measurement and pile into the form. Nullable values are only written when
     * present, so an absent log length, coefficient, step, shipment, weight or comment leaves the
     * field as the layout created it.
     */
    private void fillFromMeasurement() {
        updateAdvancedVisibility();

        if (measurement.getReferenceSize() != null) {
            refSizeController.setValue(measurement.getReferenceSize());
        }
        // A measurement that is not yet of contour type has no stored auto-contour choice, so the
        // saved preference is used instead, with a default of true.
        if (!TypePredicatesKt.isTypeContour(measurement)) {
            SharedPreferences prefs = PreferencesProvider.getPreferences(context);
            automaticAreaCheck.setChecked(prefs.getBoolean("use_automatic_pile_area", true));
        } else {
            automaticAreaCheck.setChecked(measurement.isUseAutoContour());
        }
        ViewUtils.setSpinnerSelection(timberTypeSpinner, pile.getTimberTypeId());

        if (pile.getLogLength() != null) {
            logLengthController.setValue(pile.getLogLength());
        }

        if (pile.getCoefficient() != null) {
            // Locale.US guarantees a dot separator, and the pattern "0" rounds to a whole number.
            // The coefficient is stored as a fraction and shown as a percentage, for example 0.61
            // becomes "61".
            DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US); // To make it dot
            format.applyPattern("0");
            coefEdit.setText(format.format(pile.getCoefficient() * 100));
        }

        // A non-null step means height lines were used. Visibility is set here directly because
        // the checkbox listener is not attached yet when this runs.
        if (measurement.getHeightLineStep() != null) {
            heightLinesCheck.setChecked(true);
            heightStepEdit.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.text_height_line_step_unit).setVisibility(View.VISIBLE);
            heightStepEdit.setText(measurement.getHeightLineStep().toString());
        }

        filenameEdit.setText(measurement.getPictureName());
        ViewUtils.setSpinnerSelection(storageSpinner, measurement.getStorageId());
        // The stored group id is used directly as a spinner position, which matches
        // getGroupPosition saving the position as the id.
        int groupId = measurement.getGroupId();
        groupSpinner.setSelection(groupId);
        ViewUtils.setSpinnerSelection(qualitySpinner, pile.getTimberQualityId());

        ViewUtils.setSpinnerSelection(assortmentSpinner, pile.getAssortmentId());
        if (measurement.getShipmentNumber() != null) {
            shipmentEdit.setText(measurement.getShipmentNumber());
        }
        if (measurement.getWeight() != null) {
            weightController.setValue(measurement.getWeight());
        }
        if (measurement.getComment() != null) {
            commentEdit.setText(measurement.getComment());
        }
    }

    /**
     * Fills a new measurement's form from the values getSettings last saved. measurementName goes
     * straight into the filename field.
     */
    private void fillFromPreferences(String measurementName) {
        updateAdvancedVisibility();
        SharedPreferences prefs = PreferencesProvider.getPreferences(context);

        // When the formatter's unit system kind equals 65536, the fallback reference size and log
        // length are 1 and 3; otherwise they are 1.22 and 3.05. Stored values override both
        // fallbacks.
        boolean inches = userSettings.getUnitSystemKind() == 65536;

        boolean useAutomaticArea = prefs.getBoolean("use_automatic_pile_area", true);
        automaticAreaCheck.setChecked(useAutomaticArea);

        float refSize = prefs.getFloat("lastUsedRefSize", inches ? 1f : 1.22f);
        refSizeController.setValue((double) refSize);

        int prevTimberType = prefs.getInt("timberType", -1);
        ViewUtils.setSpinnerSelection(timberTypeSpinner, prevTimberType);

        float defaultContourCoef = 0.61f;
        float logLength = prefs.getFloat("lastUsedLogLength", inches ? 3f : 3.05f);
        logLengthController.setValue((double) logLength);

        float lastUsedCoef = prefs.getFloat("lastUsedCoef", defaultContourCoef);
        // The fraction becomes a percentage string the same way as in fillFromMeasurement, for
        // example the default 0.61 gives 61.0 and then "61". The text is only written when
        // REMEMBER_COEF is enabled. Otherwise the field keeps its layout content, and getSettings
        // rejects it if it is blank.
        float defaultCoefficientPercentage = lastUsedCoef * 100;
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US); // To make it dot
        format.applyPattern("0");
        String coefficientStringValue = format.format(defaultCoefficientPercentage);
        //by default coefficient is copied from the previous measurement if exists
        FeatureRegistry featureRegistry = FeatureRegistry.INSTANCE;
        if (featureRegistry.isFeatureEnabled(CoreFeature.REMEMBER_COEF)) {
            coefEdit.setText(coefficientStringValue);
        }
        boolean heightLines = prefs.getBoolean("mark_heights", false);
        heightLinesCheck.setChecked(heightLines);
        // setChecked does not reach the listener yet, because it is registered only after filling.
        // Calling it directly shows or hides the step field and its unit label to match the
        // restored state.
        heightLinesListener.onCheckedChanged(heightLinesCheck, heightLines);
        float defaultHeightLinesStep = 3;
        float heightLinesStep = prefs.getFloat("last_used_height_width_step", defaultHeightLinesStep);
        heightStepEdit.setText(EmailValidator.format(heightLinesStep, "0.##"));

        filenameEdit.setText(measurementName);
        int storageId = prefs.getInt("storage", -1);
        ViewUtils.setSpinnerSelection(storageSpinner, storageId);

        shipmentEdit.setText(prefs.getString("shipmentNumber", ""));

        // The weight is only filled when the key exists, so the field stays empty for users who
        // never saved a weight. The 1000 fallback would only apply if the key were missing, which
        // the contains check rules out.
        if (prefs.contains("weight")) {
            float defaultWeight = 1000;
            double weight = prefs.getFloat("weight", defaultWeight);
            weightController.setValue(weight);
        }

        // The default 3 is the fourth position of groupNames in populateSpinners, the
        // uncategorized entry.
        int groupId = prefs.getInt("group", 3);
        groupSpinner.setSelection(groupId);
        int qualityId = prefs.getInt("timberQuality", -1);
        ViewUtils.setSpinnerSelection(qualitySpinner, qualityId);

        int assortmentId = prefs.getInt("assortment", -1);
        ViewUtils.setSpinnerSelection(assortmentSpinner, assortmentId);
    }

    /**
     * Loads the visible items for every spinner and attaches the adapters. When an existing
     * measurement is edited, its current timber type, quality and assortment must be selectable
     * even if they are hidden or no longer stored. This lets the setSpinnerSelection calls in
     * fillFromMeasurement find them.
     */
    private void populateSpinners() {
        WoodTypeRepository typeRepository = WoodTypeRepository.getInstance(context);
        WoodQualityRepository woodQualityRepository = WoodQualityRepository.getInstance(context);
        AssortmentStore assortmentStore = Injector.component().getAssortmentStore();
        List<TimberQuality> timberItems = typeRepository.getVisibleTypes();
        storageItems = StorageRepository.getInstance(context).getVisibleItems();
        String[] groupNames = {
                getResources().getString(R.string.inventory),
                getResources().getString(R.string.incoming),
                getResources().getString(R.string.outgoing),
                getResources().getString(R.string.uncategorized)
        };
        List<TimberType> qualityItems = woodQualityRepository.getVisibleQualities();
        assortmentItems = assortmentStore.getVisible();

        // This branch reads the first pile of the measurement directly. A missing item is replaced
        // by a placeholder built from the id and a formatted label, and a hidden item is appended,
        // in both cases at the end of the list.
        if (!saveWithoutMeasuring) {
            Integer timberType = measurement.piles[0].getTimberTypeId();
            TimberQuality timberTypeItem = typeRepository.findById(timberType);
            if (timberTypeItem == null) {
                String timberTypeName = TimberQuality.formatLabel(context, timberType);
                timberTypeItem = new TimberQuality(timberType, timberTypeName);
                timberItems.add(timberTypeItem);
            } else if (timberTypeItem.isHidden()) {
                timberItems.add(timberTypeItem);
            }
            Integer quality = measurement.piles[0].getTimberQualityId();
            if (quality != null) {
                TimberType qualityItem = woodQualityRepository.findById(quality);
                if (qualityItem == null) {
                    String qualityName = TimberType.formatLabel(context, quality);
                    qualityItem = new TimberType(quality, qualityName);
                    qualityItems.add(qualityItem);
                } else if (qualityItem.isHidden()) {
                    qualityItems.add(qualityItem);
                }
            }
            Integer assortment = measurement.piles[0].getAssortmentId();
            if (assortment != null) {
                Species assortmentItem = assortmentStore.findById(assortment);
                if (assortmentItem == null) {
                    String assortmentName = assortmentStore.nameFor(assortment);
                    assortmentItem = new Species(assortment, assortmentName);
                    assortmentItems.add(assortmentItem);
                } else if (assortmentItem.isHidden()) {
                    assortmentItems.add(assortmentItem);
                }
            }
        }

        // Storage, quality and assortment adapters receive true as the second argument and timber
        // types receive false. The storage adapter also gets the default storage prompt, which
        // selectStorage treats as position 0.
        timberTypeAdapter = new ItemAdapter<>(context, false, timberItems);
        storageAdapter = new ItemAdapter<>(context, true, storageItems);
        storageAdapter.setPromptText(getString(R.string.default_storage));

        // The order of groupNames fixes the mapping between position and stored group id: 0
        // inventory, 1 incoming, 2 outgoing, 3 uncategorized.
        ArrayAdapter<String> groupAdapter = new ArrayAdapter<>(context, R.layout.widget_spinner_item_default, groupNames);
        groupAdapter.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);

        qualityAdapter = new ItemAdapter<>(context, true, qualityItems);
        assortmentAdapter = new ItemAdapter<>(context, true, assortmentItems);

        timberTypeSpinner.setAdapter(timberTypeAdapter);
        storageSpinner.setAdapter(storageAdapter);
        groupSpinner.setAdapter(groupAdapter);
        qualitySpinner.setAdapter(qualityAdapter);
        assortmentSpinner.setAdapter(assortmentAdapter);
    }

    /**
     * Returns the trimmed name, or null after setting an error on the field. The target directory
     * depends on the currently selected group position and storage.
     */
    private String validateFilename() {
        Storage storage = (Storage) storageSpinner.getSelectedItem();
        String baseDir = PictureFiles.getMeasurementDir(context, getGroupPosition(), storage);
        String filename = filenameEdit.getText().toString().trim();
        boolean ok = true;

        // Checks run only when the name differs from the current picture name, so keeping the
        // existing name passes even though its own file exists. The checks run in order: empty,
        // 120 or more characters, illegal characters, then an existing file.
        if (!filename.equals(measurement.getPictureName())) {

            if (filename.length() == 0) {
                filenameEdit.setError(context.getString(R.string.empty_filename_error));
                ok = false;
            } else if (filename.length() >= 120) {
                filenameEdit.setError(getString(R.string.name_too_long));
                ok = false;
            } else if (FileUtils.containsIllegalChar(filename)) {
                filenameEdit.setError(context.getString(R.string.illegal_characters_in_name));
                ok = false;
            } else if (baseDir != null) {
                // The path is baseDir and the name concatenated with no separator, so baseDir must
                // end with one. For example, "/pics/" plus "pile1" plus the extension "jpg" gives
                // "/pics/pile1.jpg". A null baseDir skips the existence check.
                String fileWithoutExt = baseDir + filename;
                String extension;

                extension = measurement.getExtension();

                File file = new File(fileWithoutExt + "." + extension);
                if (file.exists()) {
                    filenameEdit.setError(context.getString(R.string.file_exists));
                    ok = false;
                }
            }
        }

        return ok ? filename : null;
    }

    /**
     * Each check only sets containsInvalidData instead of returning, so every bad field shows its
     * error in one pass. Nothing is saved to preferences unless all checks pass, and the returned
     * object is the same measurement instance this fragment holds.
     */
    @Override
    public Measurement getSettings() {

        boolean containsInvalidData = false;
        // ref size
        Double refSize = refSizeController.getValue();
        if (refSize == null) {
            refSizeController.focus();
            containsInvalidData = true;
        }

        Double logLength = logLengthController.getValue();
        if (logLength == null) {
            logLengthController.focus();
            containsInvalidData = true;
        }

        Double weight = null;
        // The weight is only parsed when the feature is enabled. Otherwise it stays null and is
        // saved as null.
        if (weightFieldEnabled) {
            NumberField.ParseResult result = weightController.parseInput();
            if (result.valid) {
                weight = result.value;
            } else {
                weightController.focus();
                containsInvalidData = true;
            }
        }

        // coef
        Double coefficient = null;
        // A comma is accepted as the decimal separator. The value is rounded to a whole percent
        // and divided by 100, for example "61,4" gives 61.4, then 61, then 0.61. Only values above
        // 100 are rejected here, for example "150".
        String stringCoef = coefEdit.getText().toString().trim().replace(",", ".");
        if (stringCoef.equals("")) {
            coefEdit.setError(getString(R.string.cannot_be_blank));
            coefEdit.requestFocus();
            containsInvalidData = true;
        } else {
            try {
                long tempLong = Math.round(Double.parseDouble(stringCoef));
                coefficient = tempLong / 100.0;
                if (tempLong > 100) {
                    coefEdit.setError(String.format(getString(R.string.higher_than_max_warning), 100));
                    coefEdit.requestFocus();
                    containsInvalidData = true;
                }
            } catch (NumberFormatException ex) {
                coefEdit.setError(getString(R.string.invalid_value));
                containsInvalidData = true;
            }
        }

        // file name
        String filename = validateFilename();
        if (filename == null) {
            containsInvalidData = true;
        } else {
            // The picture name is written here before the remaining checks finish, so a null
            // result can still leave the new name on the measurement.
            measurement.setPictureName(filename);
        }

        // height line step (width)
        Double heightLineStep = null;
        // The step is read only while height lines are checked and must parse to at least 0.1, for
        // example "0.05" is rejected. When unchecked, the step is saved as null.
        if (heightLinesCheck.isChecked()) {
            String stepString = heightStepEdit.getText().toString();
            if (stepString.length() == 0) {
                heightStepEdit.setError(context.getString(R.string.cannot_be_blank));
                containsInvalidData = true;
            } else {
                try {
                    heightLineStep = Double.parseDouble(stepString);
                    if (heightLineStep < 0.1) {
                        heightStepEdit.setError(getString(R.string.invalid_value));
                        containsInvalidData = true;
                    }
                } catch (NumberFormatException ex) {
                    heightStepEdit.setError(getString(R.string.invalid_value));
                    containsInvalidData = true;
                }
            }
        }

        List<CustomFieldEntry> customFieldValues = new ArrayList<>();
        if (fieldWidgets != null) {
            for (FieldWidget widget : fieldWidgets) {
                CustomFieldEntry entry = widget.getValue();
                // A widget reports invalid input by returning a null entry and is expected to show
                // its own error.
                if (entry == null) {
                    containsInvalidData = true;
                } else {
                    customFieldValues.add(entry);
                }
            }
        }

        if (containsInvalidData) {
            // The keyboard is hidden so the field errors set above are visible.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            return null;
        }

        String shipmentNumber = shipmentEdit.getText().toString().trim();
        // Blank shipment numbers and comments are stored as null, not as empty strings.
        if (shipmentNumber.isEmpty()) {
            shipmentNumber = null;
        }
        String comment = commentEdit.getText().toString().trim();
        if (comment.isEmpty()) {
            comment = null;
        }

        // Fixed type and reference type values are written on every save, whatever the measurement
        // held before.
        measurement.setType(2);
        measurement.setRefType(0);
        measurement.setReferenceSize(refSize);
        measurement.setUseAutoContour(automaticAreaCheck.isChecked());
        measurement.setTimberTypeId((int) timberTypeSpinner.getSelectedItemId());
        measurement.setHeightLineStep(heightLineStep);
        measurement.setPictureName(filename);
        measurement.setStorageId(ViewUtils.getSelectedItemIdOrNull(storageSpinner));
        measurement.setGroupId(getGroupPosition());
        measurement.setComment(comment);
        measurement.setWeight(weight);
        measurement.setShipmentNumber(shipmentNumber);

        // The piles array is replaced with a single element: the first pile of the measurement, or
        // the new Pile created in onInflated when piles was null.
        measurement.piles = new Pile[]{pile};
        pile.setLogLength(logLength);
        pile.setCoefficient(coefficient);
        pile.setTimberTypeId((int) timberTypeSpinner.getSelectedItemId());
        pile.setTimberQualityId(ViewUtils.getSelectedItemIdOrNull(qualitySpinner));
        Integer selectedAssortment = ViewUtils.getSelectedItemIdOrNull(assortmentSpinner);
        pile.setAssortmentId(selectedAssortment);
        // The weight coefficient comes from the scale of the assortment with the selected id,
        // searched in assortmentItems, which includes any placeholder added in populateSpinners.
        // The loop does not stop, so the last match wins, and with no match the previous
        // coefficient stays.
        if (selectedAssortment != null) {
            for (Species item : assortmentItems) {
                if (item.getId() == selectedAssortment) {
                    measurement.setWeightCoef(item.getScale());
                }
            }
        } else {
            measurement.setWeightCoef(null);
        }
        measurement.setCustomFieldEntries(customFieldValues);

        // Save settings
        SharedPreferences prefs = PreferencesProvider.getPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean("use_automatic_pile_area", automaticAreaCheck.isChecked());
        edit.putBoolean("advancedSettings", advancedVisible);
        edit.putFloat("lastUsedRefSize", refSize.floatValue());
        edit.putInt("timberType", (int) timberTypeSpinner.getSelectedItemId());
        edit.putFloat("lastUsedCoef", coefficient.floatValue());
        edit.putFloat("lastUsedLogLength", logLength.floatValue());
        edit.putBoolean("mark_heights", TypePredicatesKt.getDoesUseHeightLines(measurement));
        // The step is written only when height lines are used, so an unchecked save keeps the
        // previously stored step.
        if (TypePredicatesKt.getDoesUseHeightLines(measurement)) {
            edit.putFloat("last_used_height_width_step", measurement.getHeightLineStep().floatValue());
        }
        IntListPrefsKt.putIntOrRemove(edit, "storage", measurement.getStorageId());
        edit.putInt("group", measurement.getGroupId());
        IntListPrefsKt.putIntOrRemove(edit, "timberQuality", pile.getTimberQualityId());
        IntListPrefsKt.putIntOrRemove(edit, "assortment", pile.getAssortmentId());
        IntListPrefsKt.putDoubleOrRemove(edit, "weight", measurement.getWeight());
        edit.putString("shipmentNumber", measurement.getShipmentNumber());
        // Each custom field widget writes its own keys into the same editor, so they are committed
        // together with the fixed keys.
        if (fieldWidgets != null) {
            for (FieldWidget widget : fieldWidgets) {
                widget.saveTo(edit);
            }
        }

        // apply commits the editor asynchronously, so getSettings returns without waiting for the
        // disk write.
        edit.apply();
        return measurement;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The assortment reset popup is timed and anchored to a view, so it is dismissed here so
        // it does not stay on screen after the fragment is paused.
        if (infoPopup != null && infoPopup.isShowing()) {
            infoPopup.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Widgets add their own entries to the bundle, and restoreExtensions reads them back when
        // the fragment is recreated.
        if (fieldWidgets != null) {
            for (FieldWidget widget : fieldWidgets) {
                widget.saveState(outState);
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Used instead of the fill methods when a saved state exists, so only the custom widgets are
     * restored explicitly.
     */
    private void restoreExtensions(Bundle arg0) {
        if (fieldWidgets != null) {
            for (FieldWidget widget : fieldWidgets) {
                widget.restoreState(arg0);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the step field's space in the row, so toggling it does not
     * shift the layout.
     */
    class HeightLinesCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            int visibility = checked ? View.VISIBLE : View.INVISIBLE;
            heightStepEdit.setVisibility(visibility);
            rootView.findViewById(R.id.text_height_line_step_unit).setVisibility(visibility);
        }
    }

    /**
     * Returns a spinner position, not an item id. The position is saved as the group id and used
     * to choose the picture directory.
     */
    private int getGroupPosition() {
        return groupSpinner.getSelectedItemPosition();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_contour_settings;
    }

    /**
     * Setup order matters: arguments and flags first, then views, widgets, controllers and
     * spinners, then filling, and listeners last. This way the initial fill does not go through
     * the reset logic of the type, quality and log length listeners.
     */
    @Override
    protected void onInflated(View view, Bundle savedInstanceState) {
        if (getActivity() == null) return;
        rootView = view;
        context = getActivity();
        activity = (SuperSettingsActivity) getActivity();
        Bundle arg0 = getArguments();
        measurement = (Measurement) arg0.getSerializable("measurement");
        // When piles exists, its first pile is edited in place.
        pile = measurement.piles == null ? new Pile() : measurement.piles[0];

        MeasureMode mode = (MeasureMode) arg0.getSerializable("measure_intention");
        boolean measureAfterCapture = arg0.getBoolean("settings_on_start_of_measurement", false);
        // For example, SAVE_WITHOUT_MEASURING gives true. MEASURE_AFTER_CAPTURE gives true only
        // when settings_on_start_of_measurement is true. Any other mode gives false, and the form
        // is then filled from the measurement.
        saveWithoutMeasuring = mode == MeasureMode.SAVE_WITHOUT_MEASURING || (mode == MeasureMode.MEASURE_AFTER_CAPTURE && measureAfterCapture);
        SharedPreferences prefs = PreferencesProvider.getPreferences(context);
        advancedVisible = prefs.getBoolean("advancedSettings", false);
        FeatureRegistry featureRegistry = FeatureRegistry.INSTANCE;
        advancedFieldsAllowed = featureRegistry.isFeatureEnabled(ToolFeature.SETTINGS_ADVANCED_FIELDS);
        // The stored advanced choice only takes effect when the feature allows advanced fields.
        advancedVisible = advancedVisible && advancedFieldsAllowed;
        metricUnits = DeviceUtils.isPhone(context);

        // defaultRefSize stays false unless an existing measurement with a reference size is
        // edited. It becomes true when the unit system kind is 131072 and the size lies between
        // the two bounds, for example 1.0 gives true and 1.22 gives false. The result is passed to
        // the reference size controller.
        if (!saveWithoutMeasuring && measurement.getReferenceSize() != null) {
            boolean defaultWoodRefSize = userSettings.getUnitSystemKind() == 131072;
            double referenceSizeValue = measurement.getReferenceSize();
            boolean pmRefSize = referenceSizeValue >= 0.99f && referenceSizeValue <= 1.21f;
            defaultRefSize = pmRefSize && defaultWoodRefSize;
        }
        weightFieldEnabled = featureRegistry.isFeatureEnabled(CoreFeature.WEIGHT_FIELD);

        scrollView = view.findViewById(R.id.scroll);

        refSizeEdit1 = view.findViewById(R.id.ed_ref_size1);
        refSizeEdit2 = view.findViewById(R.id.ed_ref_size2);
        automaticAreaCheck = view.findViewById(R.id.cb_automatic_pile_area);
        timberTypeSpinner = view.findViewById(R.id.spn_timber_type);
        logLengthEdit1 = view.findViewById(R.id.ed_log_length1);
        logLengthEdit2 = view.findViewById(R.id.ed_log_length2);
        qualitySpinner = view.findViewById(R.id.spn_timber_quality);
        assortmentSpinner = view.findViewById(R.id.spn_assortment);
        coefEdit = view.findViewById(R.id.ed_coef);
        heightLinesCheck = view.findViewById(R.id.cb_use_height_lines);
        heightStepEdit = view.findViewById(R.id.ed_height_line_step);
        advancedCheck = view.findViewById(R.id.cb_show_advanced);
        filenameEdit = view.findViewById(R.id.ed_filename);
        storageSpinner = view.findViewById(R.id.spn_storage);
        shipmentEdit = view.findViewById(R.id.ed_shipment_number);
        TableRow weightRow = view.findViewById(R.id.tr_weight);
        weightEdit = view.findViewById(R.id.ed_weight);
        TextView weightUnitText = view.findViewById(R.id.text_weight_unit);
        groupSpinner = view.findViewById(R.id.spn_group);
        commentEdit = view.findViewById(R.id.ed_comment);
        view.findViewById(R.id.tr_assortment);
        View advancedSettingsText = view.findViewById(R.id.text_show_advanced);
        TextView refSizeTitle = view.findViewById(R.id.text_ref_size);
        TextView refSizeUnitText1 = view.findViewById(R.id.text_ref_size_unit1);
        TextView refSizeUnitText2 = view.findViewById(R.id.text_ref_size_unit2);
        TextView logLengthTitle = view.findViewById(R.id.text_log_length);
        TextView logLengthUnitText1 = view.findViewById(R.id.text_log_length_unit1);
        TextView logLengthUnitText2 = view.findViewById(R.id.text_log_length_unit2);
        View saveBtn = view.findViewById(R.id.btn_save);
        View searchBtn = view.findViewById(R.id.imgbtn_search);

        TableLayout table = view.findViewById(R.id.tl_settings);

        // Custom fields come from AssortmentLoader and are appended as rows to the settings table,
        // below the fixed rows.
        ProfileRepository profiles = Injector.component().profileRepository();
        List<CustomField> extensionData = new AssortmentLoader(context, profiles).load();
        fieldWidgets = FieldWidgetsKt.createFieldWidgets(context, extensionData);

        for (FieldWidget widget : fieldWidgets) {
            widget.addView2(table);
        }

        view.findViewById(R.id.tr_advanced).setVisibility(advancedFieldsAllowed ? View.VISIBLE : View.GONE);
        // When the form is filled, updateAdvancedVisibility overrides this row so it shows only
        // when advanced rows are visible too. After a state restore no fill runs, so this setting
        // stands.
        view.findViewById(R.id.tr_weight).setVisibility(weightFieldEnabled ? View.VISIBLE : View.GONE);

        // When DeviceUtils.isPhone reports true, the fields get inline hints and a fixed width
        // from mopts_edittext_width.
        if (metricUnits) {
            refSizeEdit1.setHint(R.string.reference_size);
            refSizeEdit1.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            refSizeEdit2.setHint(R.string.reference_size);
            refSizeEdit2.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));

            logLengthEdit1.setHint(R.string.log_length);
            logLengthEdit1.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            logLengthEdit2.setHint(R.string.log_length);
            logLengthEdit2.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            filenameEdit.setHint(R.string.file_name);
            commentEdit.setHint(R.string.comment);
            coefEdit.setHint(R.string.pile_coefficient);
            coefEdit.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
            shipmentEdit.setHint(R.string.shipment_number);
            weightEdit.setHint(context.getString(R.string.weight) + " - " + context.getString(R.string.kg));
            weightEdit.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
        }

        refSizeController = new HeightValidator(context, refSizeEdit1, refSizeUnitText1, refSizeEdit2, refSizeUnitText2, defaultRefSize);
        logLengthController = new LongRangeInput(context, logLengthEdit1, logLengthUnitText1, logLengthEdit2, logLengthUnitText2);
        weightController = new NumberField(context, weightEdit, weightUnitText, userSettings.getUnitSystemKind());

        populateSpinners();
        ViewUtils.setupScrollFocus(activity, scrollView);

        // On first creation the form is filled from preferences or from the measurement. After
        // recreation only the custom widgets are restored here, and the other fields rely on the
        // views' own saved state.
        if (savedInstanceState == null) {
            if (saveWithoutMeasuring) {
                fillFromPreferences(measurement.getPictureName());
            } else {
                fillFromMeasurement();
            }
            // Each widget receives the measurement's stored value for its key together with the
            // saveWithoutMeasuring flag.
            for (FieldWidget widget : fieldWidgets) {
                String value = TypePredicatesKt.getCustomFieldValue(measurement, widget.getKey());
                widget.setValue(saveWithoutMeasuring, value);
            }
        } else {
            restoreExtensions(savedInstanceState);
        }

        // The reference size help text embeds the diameter field formatted with its unit.
        String help = getString(R.string.pile_settings_reference_size_help, userSettings.formattedWithUnit(Field.Diameter.INSTANCE));
        TooltipKt.setTooltipOnClick(context, refSizeTitle, help);

        TooltipKt.setTooltipResOnClick(context, logLengthTitle, R.string.pile_settings_log_length_help);

        timberTypeSpinner.setOnItemSelectedListener(new TimberTypeSelectedListener());
        qualitySpinner.setOnItemSelectedListener(new QualitySelectedListener());
        assortmentSpinner.setOnItemSelectedListener(new AssortmentSelectedListener());
        logLengthEdit1.addTextChangedListener(new LogLengthTextWatcher());
        logLengthEdit2.addTextChangedListener(new LogLengthTextWatcher());
        heightLinesCheck.setOnCheckedChangeListener(heightLinesListener);
        advancedCheck.setOnCheckedChangeListener(new AdvancedCheckChangeListener());
        advancedSettingsText.setOnClickListener(new AdvancedToggleClickListener());
        saveBtn.setOnClickListener(new SaveClickListener());
        searchBtn.setOnClickListener(new StorageSearchClickListener());
    }

    /**
     * The position is set back to 0 and selectedAssortment is cleared, so the type, quality and
     * log length listeners stop treating later changes as conflicts. lastAssortmentId is reset to
     * -1, which the assortment listener treats as no selection.
     */
    private void resetAssortment() {
        lastAssortmentId = -1;
        assortmentSpinner.setSelection(0);
        selectedAssortment = null;
    }

    /**
     * The popup is kept in infoPopup so onPause can dismiss it. It closes itself after 3200 ms.
     */
    private void showAssortmentResetPopup(View anchor) {
        resetAssortment();

        String message = context.getString(R.string.assortment_reset);
        infoPopup = PopupHelper.createPopup(context, message);
        PopupHelper.showTimed(infoPopup, anchor, 3200);
    }

    private void setAdvancedVisible(boolean visible) {
        int rowVisibility = visible ? View.VISIBLE : View.GONE;
        // The weight row needs both the advanced rows to be visible and the weight feature to be
        // enabled.
        int weightRowVisibility = visible && weightFieldEnabled ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.tr_filename).setVisibility(rowVisibility);
        rootView.findViewById(R.id.tr_storage).setVisibility(rowVisibility);
        rootView.findViewById(R.id.tr_group).setVisibility(rowVisibility);
        rootView.findViewById(R.id.tr_timber_quality).setVisibility(rowVisibility);
        rootView.findViewById(R.id.tr_assortment).setVisibility(rowVisibility);
        rootView.findViewById(R.id.tr_comment).setVisibility(rowVisibility);
        rootView.findViewById(R.id.tr_shipment_number).setVisibility(rowVisibility);
        rootView.findViewById(R.id.tr_weight).setVisibility(weightRowVisibility);
    }

    private void updateAdvancedVisibility() {
        advancedCheck.setChecked(advancedVisible);
        setAdvancedVisible(advancedVisible);
    }

    /**
     * For example, an assortment sets timber type 5 and records 5 in lastTimberTypeId, so the
     * resulting selection event returns early. If the user then picks type 7 while that assortment
     * still defines a type, the assortment is reset and a popup explains why.
     */
    class TimberTypeSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (l == lastTimberTypeId) return;

            if (selectedAssortment != null && selectedAssortment.getMinimum() != null) {
                showAssortmentResetPopup(view);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Same pattern as the timber type listener, keyed on the assortment's quality value, but the
     * reset happens without a popup.
     */
    class QualitySelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (l == lastQualityId) return;

            if (selectedAssortment != null && selectedAssortment.getMaximum() != null) {
                resetAssortment();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Focus moves to the scroll view before the assortment's values are applied, so the log length
     * fields lose focus. The log length watcher only reacts while they are focused, so it ignores
     * the programmatic setValue below.
     */
    class AssortmentSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (l == lastAssortmentId) return;
            scrollView.requestFocus();
            ViewUtils.hideKeyboard(getActivity());

            // Each of the assortment's minimum, maximum and ratio values is applied only when
            // present. The matching last id is recorded before setSelection so that the type and
            // quality listeners recognise their own change.
            if (l != -1) {
                Species item = (Species) assortmentSpinner.getSelectedItem();
                selectedAssortment = item;

                if (item.getMinimum() != null) {
                    lastTimberTypeId = item.getMinimum();
                    timberTypeSpinner.setSelection(timberTypeAdapter.getPositionForId(item.getMinimum()));
                }
                if (item.getMaximum() != null) {
                    lastQualityId = item.getMaximum();
                    qualitySpinner.setSelection(qualityAdapter.getPositionForId(item.getMaximum()));
                }
                if (item.getRatio() != null) {
                    logLengthController.setValue(item.getRatio().floatValue());
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * Only user edits count: while neither log length field has focus, text changes come from code
     * and are ignored.
     */
    class LogLengthTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            boolean focused = logLengthEdit1.hasFocus() || logLengthEdit2.hasFocus();
            if (!focused) return;

            // Typing a log length while the chosen assortment defines one clears the assortment
            // and shows the popup anchored to the first log length field.
            if (selectedAssortment != null && selectedAssortment.getRatio() != null) {
                showAssortmentResetPopup(logLengthEdit1);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    class AdvancedToggleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Toggling the checkbox fires AdvancedCheckChangeListener, so the label and the
            // checkbox share one path for showing the advanced rows.
            advancedCheck.toggle();
        }
    }

    class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Saving is delegated to the hosting activity, which this fragment only reaches
            // through the activity field set in onInflated.
            activity.onSaveClicked();
        }
    }

    class AdvancedCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean show) {
            // The flag is stored so getSettings can persist it under advancedSettings.
            advancedVisible = show;
            setAdvancedVisible(advancedVisible);
        }
    }

    class StorageSearchClickListener implements View.OnClickListener {

        private void selectStorage(Storage item) {
            // A null item from the dialog means the default storage, which is position 0 of the
            // spinner.
            int position = item == null ? 0 : storageAdapter.getPositionForId(item.getId());
            storageSpinner.setSelection(position);
        }

        @Override
        public void onClick(View view) {
            // The dialog is created once over the storageItems list loaded by populateSpinners,
            // then reused. The isAdded check keeps a second tap from showing it twice.
            if (storageDialog == null) {
                storageDialog = SearchableListDialog.newInstance(storageItems, true, getString(R.string.default_storage));
                storageDialog.setTitle(getString(R.string.storage));
                storageDialog.setSelectionListener(this::selectStorage);
            }
            if (storageDialog.isAdded()) return;
            storageDialog.show(getFragmentManager(), "storage_search");
        }
    }
}
