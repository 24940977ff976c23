/*
 * Builds the settings form for a single-pile measurement and turns it back into that measurement
 * on save. Values come either from the passed Measurement or, when saving without measuring, from
 * last-used preferences. onCreate reads the arguments and feature flags into boolean fields.
 * onInflated then binds the views, creates the input controllers and custom-field widgets, fills
 * the spinners, restores values and attaches listeners. getSettings checks every input and returns
 * null if any fails; otherwise it writes the values into the shared measurement and its one pile
 * and stores them as defaults for next time. The spinner and text listeners keep an assortment's
 * preset timber type, quality and log length consistent, clearing the assortment when the user
 * overrides one of them.
 */
package ee.almemex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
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
import ee.almemex.overlay.HeightValidator;
import ee.almemex.overlay.LongRangeInput;
import ee.almemex.overlay.NumberField;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.overlay.TooltipKt;
import ee.almemex.repo.StorageRepository;
import ee.almemex.repo.WoodQualityRepository;
import ee.almemex.repo.WoodTypeRepository;
import ee.almemex.tutorial.AutoCoefTutorial;
import ee.almemex.tutorial.ManualCoefTutorial;
import ee.almemex.tutorial.TutorialBase;
import ee.almemex.tutorial.TutorialManager;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.IntListPrefsKt;
import ee.almemex.util.EqualityUtil;
import ee.almemex.util.FileUtils;
import ee.almemex.util.ItemAdapter;
import ee.almemex.util.NamedItem;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.ProfileRepository;
import ee.almemex.util.RefTypeHelper;
import ee.almemex.util.ViewUtils;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;
import ee.almemex.util.features.ToolFeature;
import ee.almemex.color.Field;
import ee.almemex.color.MeasurementFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PileSettingsFragment extends LazyInflateFragment {
	/**
	 * Order in which reference types are offered to RefTypeHelper.filterRefTypes in onCreate.
	 * populateSpinners passes the same order as a literal array, so the two must be changed
	 * together.
	 */
	private static final int[] refTypeOrder = {0, 2, 1};

	private Measurement measurement;
	private List<Storage> storages;
	private Context context;
	private SuperSettingsActivity activity;
	private EditText logLengthEdit1;
	private EditText logLengthEdit2;
	private CheckBox automaticAreaCheck;
	private EditText refSizeEdit1;
	private EditText refSizeEdit2;
	private EditText qrSizeEdit;
	private HeightValidator refSizeController;
	private TextView refSizeUnit1;
	private TextView refSizeUnit2;
	private TextView logLengthUnit1;
	private TextView logLengthUnit2;
	/**
	 * Converts between display and base units and supplies unit labels; its getUnitSystemKind
	 * value also picks the default numbers in restoreLastUsedValues and the flag in onCreate.
	 */
	private MeasurementFormatter unitFormatter = Injector.component().measurementFormatter();
	private Spinner refTypeSpinner;
	private Spinner timberTypeSpinner;
	private Spinner detectorSpinner;

	private Spinner timberQualitySpinner;
	private View assortmentRow;
	private Spinner assortmentSpinner;
	private NumberField weightController;
	private LongRangeInput logLengthController;
	private CheckBox showAdvancedCheck;
	private EditText filenameEdit;
	private Spinner groupSpinner;
	private Spinner storageSpinner;
	private EditText shipmentNumberEdit;
	private EditText weightEdit;
	private EditText commentEdit;
	private ScrollView scrollView;
	private View refSizeRow;
	private View qrSizeRow;
	private View logLengthRow;
	private SearchableListDialog storagePicker;

	private PopupWindow popupWindow;

	/**
	 * Computed in onCreate and handed to HeightValidator in onInflated, so it must be set before
	 * inflation. It stays false when saving without measuring or when the measurement has no
	 * reference size.
	 */
	private boolean defaultRefSize;
	/**
	 * True only when the filtered reference types include 2; it drives the QR row in onInflated
	 * and the fallback from ref type 2 to 0 in onCreate.
	 */
	private boolean qrSizeVisible;
	private boolean advancedFieldsVisible;
	private boolean detectorEnabled;
	/**
	 * The detector spinner accepts input only when detection is enabled and the screen was opened
	 * for saving without measuring or from capture.
	 */
	private boolean detectorEditable;
	private boolean weightFieldEnabled;
	private boolean refTypeChangeable;
	private boolean autoAreaChangeable;
	/**
	 * True for MeasureMode.EDIT_EXISTING; in that mode getSettings neither overrides the detector
	 * id nor stores it as the default.
	 */
	private boolean editExisting;
	private List<FieldWidget> extensions;
	/**
	 * The one pile edited here: the measurement's first pile, or a new Pile when the measurement
	 * has none. getSettings puts it back as the only element of measurement.piles.
	 */
	private Pile log;
	private boolean showAdvanced;
	/**
	 * Chooses last-used preference values over the measurement's own values when filling the form,
	 * and skips appending hidden stored entries to the spinner lists.
	 */
	private boolean saveWithoutMeasuring;
	/**
	 * Ids that AssortmentSelectListener selected programmatically. The type and quality listeners
	 * skip events whose id matches, so only a user's own change clears the assortment; -1 means
	 * nothing recorded.
	 */
	private int lastTimberTypeId = -1;
	private int lastTimberQualityId = -1;
	private int lastAssortmentId = -1;
	/**
	 * Assortment chosen in the spinner, or null after a reset. Its minimum, maximum and ratio
	 * preset timber type, quality and log length, and the listeners check these same getters
	 * before clearing it.
	 */
	private Species selectedAssortment;
	private ItemAdapter<NamedItem> refTypeAdapter;
	private ItemAdapter<TimberQuality> timberTypeAdapter;
	private ItemAdapter<TimberType> timberQualityAdapter;
	private ItemAdapter<Species> assortmentAdapter;
	private ItemAdapter<NamedItem> detectorAdapter;
	private ItemAdapter<Storage> storageAdapter;
	private View rootView;

	/**
	 * Tutorial running when the fragment is created; onInflated adds a hint row when it is an auto
	 * or manual coefficient tutorial.
	 */
	private TutorialBase measurementSource;

	/**
	 * The group id is the spinner position, following the order of the groups array in
	 * populateSpinners; position 3 is the uncategorized entry.
	 */
	private int selectedGroupIndex() {
		return groupSpinner.getSelectedItemPosition();
	}

	private void initMeasurementSource() {
		measurementSource = TutorialManager.getInstance(context).getCurrent();
	}

	// Ref type 0 uses a reference object, 2 a QR code; type 1 needs no log length
	private void updateRowVisibility(int refType) {
		int refVisibility = refType == 0 ? View.VISIBLE : View.GONE;
		int qrVisibility = refType == 2 ? View.VISIBLE : View.GONE;
		int logLengthVisibility = refType != 1 ? View.VISIBLE : View.GONE;
		refSizeRow.setVisibility(refVisibility);
		qrSizeRow.setVisibility(qrVisibility);
		logLengthRow.setVisibility(logLengthVisibility);

		// Ref type 1 always disables the automatic area checkbox; the other types enable it only
		// when the feature allows changing it.
		boolean enableAutomaticArea = refType != 1 && autoAreaChangeable;
		automaticAreaCheck.setEnabled(enableAutomaticArea);
	}

	private void populateSpinners() {
		// The stored ref type and the edit flag are passed so the helper can narrow which types
		// are offered for this measurement.
		List<Integer> filteredRefTypes = RefTypeHelper.filterRefTypes(context, measurement.getRefType(),
				editExisting, new int[]{0, 2, 1});
		List<NamedItem> refTypes = RefTypeHelper.toRefTypeItems(context, filteredRefTypes);
		WoodTypeRepository typeRepo = WoodTypeRepository.getInstance(context);
		WoodQualityRepository qualityRepo = WoodQualityRepository.getInstance(context);
		AssortmentStore store = Injector.component().getAssortmentStore();
		List<NamedItem> detectors = DetectorRepository.getDetectors(context);
		List<TimberQuality> woodTypes = typeRepo.getVisibleTypes();
		// Kept in a field because the storage picker dialog is built later from the same list.
		storages = StorageRepository.getInstance(context).getVisibleItems();

		Resources res = context.getResources();
		String[] groups = new String[]{
				res.getString(R.string.inventory),
				res.getString(R.string.incoming),
				res.getString(R.string.outgoing),
				res.getString(R.string.uncategorized)
		};

		List<TimberType> woodQualities = qualityRepo.getVisibleQualities();
		List<Species> assortments = store.getVisible();

		// Reads the measurement's first pile, so it runs only when the measurement's own values
		// will be shown.
		if (!saveWithoutMeasuring) {
			Integer typeId = measurement.piles[0].getTimberTypeId();
			TimberQuality selectedType = typeRepo.findById(typeId);

			// The current type is appended so a stored id can still be shown. An id the repository
			// no longer knows gets a generated label, and a known but visible type is not added.
			if (selectedType == null) {
				String name = TimberQuality.formatLabel(context, typeId);
				woodTypes.add(new TimberQuality(typeId, name));
			} else if (selectedType.isHidden()) {
				woodTypes.add(selectedType);
			}

			Integer qualityId = measurement.piles[0].getTimberQualityId();
			// Quality and assortment follow the same rule as the type but only when an id is set.
			// For example, an assortment id 7 unknown to the store is added as a new Species
			// labelled by store.nameFor(7).
			if (qualityId != null) {
				TimberType selectedQuality = qualityRepo.findById(qualityId);
				if (selectedQuality == null) {
					String name = TimberType.formatLabel(context, qualityId);
					woodQualities.add(new TimberType(qualityId, name));
				} else if (selectedQuality.isHidden()) {
					woodQualities.add(selectedQuality);
				}
			}

			Integer assortmentId = measurement.piles[0].getAssortmentId();
			if (assortmentId != null) {
				Species selectedAssortment = store.findById(assortmentId);
				if (selectedAssortment == null) {
					String name = store.nameFor(assortmentId);
					assortments.add(new Species(assortmentId, name));
				} else if (selectedAssortment.isHidden()) {
					assortments.add(selectedAssortment);
				}
			}
		}

		// Adapters for optional values (storage, quality, assortment) are built with true, the
		// required ones with false; only storage gets a prompt text.
		refTypeAdapter = new ItemAdapter<>(context, false, refTypes);
		timberTypeAdapter = new ItemAdapter<>(context, false, woodTypes);
		detectorAdapter = new ItemAdapter<>(context, false, detectors);
		storageAdapter = new ItemAdapter<>(context, true, storages);
		storageAdapter.setPromptText(context.getString(R.string.default_storage));
		// Groups are plain strings, so the group spinner is read by position, not by item id.
		ArrayAdapter<String> groupAdapter = new ArrayAdapter<>(context,
				R.layout.widget_spinner_item_default, groups);
		groupAdapter.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);

		timberQualityAdapter = new ItemAdapter<>(context, true, woodQualities);
		assortmentAdapter = new ItemAdapter<>(context, true, assortments);
		refTypeSpinner.setAdapter(refTypeAdapter);
		timberTypeSpinner.setAdapter(timberTypeAdapter);
		detectorSpinner.setAdapter(detectorAdapter);
		storageSpinner.setAdapter(storageAdapter);
		groupSpinner.setAdapter(groupAdapter);
		timberQualitySpinner.setAdapter(timberQualityAdapter);
		assortmentSpinner.setAdapter(assortmentAdapter);
	}

	private void resetAssortment() {
		// With -1 stored, AssortmentSelectListener returns early for a selection event whose id is
		// -1, so resetting does not run its presetting code.
		lastAssortmentId = -1;
		assortmentSpinner.setSelection(0);
		selectedAssortment = null;
	}

	private void showResetAssortmentMessage(View anchor) {
		// Clears the assortment first, then shows a popup at the anchor for 3200 ms; the window is
		// kept so onPause can dismiss it.
		resetAssortment();
		String message = context.getString(R.string.assortment_reset);
		popupWindow = PopupHelper.createPopup(context, message);
		PopupHelper.showTimed(popupWindow, anchor, 3200);
	}

	/**
	 * Runs only on re-creation; the widgets read back what onSaveInstanceState stored.
	 */
	private void restoreExtensionState(Bundle savedInstanceState) {
		if (extensions != null) {
			for (FieldWidget widget : extensions) {
				widget.restoreState(savedInstanceState);
			}
		}
	}

	private void setFilenameRowsVisible(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		// The weight row also needs the weight feature: with show true but the feature off it
		// stays hidden.
		int weightVisibility = show && weightFieldEnabled ? View.VISIBLE : View.GONE;

		rootView.findViewById(R.id.tr_filename).setVisibility(visibility);
		rootView.findViewById(R.id.tr_storage).setVisibility(visibility);
		rootView.findViewById(R.id.tr_group).setVisibility(visibility);
		rootView.findViewById(R.id.tr_timber_quality).setVisibility(visibility);
		rootView.findViewById(R.id.tr_assortment).setVisibility(visibility);
		rootView.findViewById(R.id.tr_weight).setVisibility(weightVisibility);
		rootView.findViewById(R.id.tr_shipment_number).setVisibility(visibility);
		rootView.findViewById(R.id.tr_comment).setVisibility(visibility);
	}

	private void applyAdvancedVisibility() {
		// Setting the checkbox can fire AdvancedCheckListener only if it is attached; during
		// restore it is not yet, so visibility is applied directly.
		showAdvancedCheck.setChecked(showAdvanced);
		setFilenameRowsVisible(showAdvanced);
	}

	private void restoreMeasurementValues() {
		applyAdvancedVisibility();

		// The selection is read back through getSelectedItemId because the stored type may be
		// absent from the filtered list, and row visibility must follow what the spinner actually
		// shows.
		int selectedRefTypeIndex = refTypeAdapter.getPositionForBoxedId(measurement.getRefType());
		refTypeSpinner.setSelection(selectedRefTypeIndex);
		int selectedRefType = (int) refTypeSpinner.getSelectedItemId();
		updateRowVisibility(selectedRefType);

		if (measurement.getReferenceSize() != null) {
			refSizeController.setValue(measurement.getReferenceSize());
		}

		if (measurement.getQrSizeReal() != null) {
			String text = unitFormatter.formatValue(measurement.getQrSizeReal().doubleValue(), Field.Girth.INSTANCE, "0.##");
			qrSizeEdit.setText(text);
		}

		// The area checkbox is only set for types 0 and 2. A measurement that is not a density
		// type takes the preference (default true); a density type keeps its own flag.
		if (selectedRefType == 0 || selectedRefType == 2) {
			if (!TypePredicatesKt.isTypeDensity(measurement)) {
				SharedPreferences preferences = PreferencesProvider.getPreferences(context);
				automaticAreaCheck.setChecked(preferences.getBoolean("use_automatic_coef_area", true));
			} else {
				automaticAreaCheck.setChecked(measurement.isUseAutoContour());
			}
		}

		if (log.getLogLength() != null) {
			logLengthController.setValue(log.getLogLength());
		}

		ViewUtils.setSpinnerSelection(timberTypeSpinner, log.getTimberTypeId());

		// A measurement without a detector id falls back to the "detector" preference, default 0.
		int detectorId;
		if (measurement.getDetectorId() == null) {
			SharedPreferences preferences = PreferencesProvider.getPreferences(context);
			detectorId = preferences.getInt("detector", 0);
		} else {
			detectorId = measurement.getDetectorId();
		}
		ViewUtils.setSpinnerSelection(detectorSpinner, detectorId);

		filenameEdit.setText(measurement.getPictureName());
		ViewUtils.setSpinnerSelection(storageSpinner, measurement.getStorageId());
		// The stored group id is used directly as the spinner position.
		int groupIndex = measurement.getGroupId();
		groupSpinner.setSelection(groupIndex);
		ViewUtils.setSpinnerSelection(timberQualitySpinner, log.getTimberQualityId());
		ViewUtils.setSpinnerSelection(assortmentSpinner, log.getAssortmentId());
		if (measurement.getShipmentNumber() != null) {
			shipmentNumberEdit.setText(measurement.getShipmentNumber());
		}
		if (measurement.getWeight() != null) {
			weightController.setValue(measurement.getWeight());
		}
		if (measurement.getComment() != null) {
			commentEdit.setText(measurement.getComment());
		}
	}

	/**
	 * The name passed in is the measurement's picture name; every other value comes from
	 * preferences.
	 */
	private void restoreLastUsedValues(String name) {
		applyAdvancedVisibility();

		SharedPreferences preferences = PreferencesProvider.getPreferences(context);
		// The unit system kind is compared with 65536 to choose defaults used only when a key is
		// missing: 1 or 1.22 for the reference size, 0.1 or 0.1016 for the QR size, 3 or 3.05 for
		// log length.
		boolean metric = unitFormatter.getUnitSystemKind() == 65536;
		int defaultRefType = preferences.getInt("last_used_ref_type", 0);
		int selectedIndex = refTypeAdapter.getPositionForBoxedId(defaultRefType);
		refTypeSpinner.setSelection(selectedIndex);
		int selectedRefType = (int) refTypeSpinner.getSelectedItemId();
		updateRowVisibility(selectedRefType);
		double prefRefSize = preferences.getFloat("lastUsedRefSize", metric ? 1f : 1.22f);
		refSizeController.setValue(prefRefSize);
		double qrSize = preferences.getFloat("last_used_qr_size", metric ? 0.1f : 0.1016f);
		// The QR size is kept in base units and shown converted to the Girth display unit with up
		// to two decimals.
		qrSizeEdit.setText(unitFormatter.formatValue(qrSize, Field.Girth.INSTANCE, "0.##"));

		if (selectedRefType == 0 || selectedRefType == 2) {
			boolean useAutomaticContour = preferences.getBoolean("use_automatic_coef_area", true);
			automaticAreaCheck.setChecked(useAutomaticContour);
		}

		double defaultLogLength = preferences.getFloat("lastUsedLogLength", metric ? 3f : 3.05f);
		logLengthController.setValue(defaultLogLength);
		int defaultTimberType = preferences.getInt("timberType", -1);
		ViewUtils.setSpinnerSelection(timberTypeSpinner, defaultTimberType);

		int previousDetector = preferences.getInt("detector", 0);
		ViewUtils.setSpinnerSelection(detectorSpinner, previousDetector);

		filenameEdit.setText(name);
		int defaultStorage = preferences.getInt("storage", -1);
		ViewUtils.setSpinnerSelection(storageSpinner, defaultStorage);
		// Default group 3 selects the last entry, uncategorized.
		int defaultGroupIndex = preferences.getInt("group", 3);
		groupSpinner.setSelection(defaultGroupIndex);
		String shipmentNumber = preferences.getString("shipmentNumber", "");
		shipmentNumberEdit.setText(shipmentNumber);
		// The weight field is only filled when a weight was stored; getSettings removes the key
		// when the weight is null.
		if (preferences.contains("weight")) {
			double weight = preferences.getFloat("weight", 1000f);
			weightController.setValue(weight);
		}
		int timberQuality = preferences.getInt("timberQuality", -1);
		ViewUtils.setSpinnerSelection(timberQualitySpinner, timberQuality);
		int assortment = preferences.getInt("assortment", -1);
		ViewUtils.setSpinnerSelection(assortmentSpinner, assortment);
	}

	/**
	 * Returns the trimmed name, or null after putting an error on the field. Checks run only when
	 * the name differs from the measurement's current picture name, so an unchanged name passes
	 * even if its file exists. A 120-character name is rejected; 119 characters pass the length
	 * check.
	 */
	private String validateFilename() {
		Storage storage = (Storage) storageSpinner.getSelectedItem();
		String dir = PictureFiles.getMeasurementDir(context, selectedGroupIndex(), storage);
		String filename = filenameEdit.getText().toString().trim();

		boolean valid = true;
		if (!filename.equals(measurement.getPictureName())) {
			if (filename.length() == 0) {
				filenameEdit.setError(context.getString(R.string.empty_filename_error));
				valid = false;
			} else if (filename.length() >= 120) {
				filenameEdit.setError(context.getString(R.string.name_too_long));
				valid = false;
			} else if (FileUtils.containsIllegalChar(filename)) {
				filenameEdit.setError(context.getString(R.string.illegal_characters_in_name));
				valid = false;
			} else if (dir != null) {
				// The file name is dir + name + "." + extension, in the directory chosen by the
				// current group and storage; no existence check is made when that directory is
				// null.
				File pictureFile = new File(dir + filename + "." + measurement.getExtension());
				if (pictureFile.exists()) {
					filenameEdit.setError(context.getString(R.string.file_exists));
					valid = false;
				}
			}
		}

		return valid ? filename : null;
	}

	public void addHintRow(String text) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflated without a parent, so its layout parameters are set explicitly below.
		TextView view = (TextView) layoutInflater.inflate(R.layout.widget_tutorial_hint, null);
		view.setText(text);
		TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.width = TableRow.LayoutParams.WRAP_CONTENT;
		params.height = TableRow.LayoutParams.WRAP_CONTENT;
		// Spans five columns so the hint stretches across the table.
		params.span = 5;
		view.setLayoutParams(params);
		TableRow row = new TableRow(context);
		row.addView(view);
		TableLayout table = (TableLayout) assortmentRow.getParent();
		// Index 0 puts the hint above every row of the table that holds the assortment row.
		table.addView(row, 0);
	}

	@Override
	public Measurement getSettings() {
		// All checks below run even after one fails, so each invalid field shows its own error; on
		// failure the method returns null before touching the measurement or preferences.
		int selectedRefType = (int) refTypeSpinner.getSelectedItemId();
		boolean useRefObject = selectedRefType == 0;
		boolean useQrCode = selectedRefType == 2;
		// Log length is needed for ref types 0 and 2; type 1 leaves it null, stores no formula and
		// no auto contour.
		boolean useLogLength = useRefObject || useQrCode;
		boolean validData = true;

		Double refObjectSize = null;
		if (useRefObject) {
			refObjectSize = refSizeController.getValue();
			if (refObjectSize == null) {
				refSizeController.focus();
				validData = false;
			}
		}

		Double qrSize = null;
		if (useQrCode) {
			// A comma is accepted as the decimal separator: "0,1" becomes "0.1", is parsed, and
			// toBaseUnit converts it from the display unit. A parse failure marks the data invalid
			// without setting an error text.
			String qrSizeStr = qrSizeEdit.getText().toString().trim().replace(",", ".");
			if (qrSizeStr.isEmpty()) {
				qrSizeEdit.setError(context.getString(R.string.cannot_be_blank));
				validData = false;
			} else {
				try {
					double value = Double.parseDouble(qrSizeStr);
					qrSize = unitFormatter.toBaseUnit(value, Field.Girth.INSTANCE);
				} catch (Exception e) {
					validData = false;
				}
			}
		}

		Double logLength = null;
		if (useLogLength) {
			logLength = logLengthController.getValue();
			if (logLength == null) {
				logLengthController.focus();
				validData = false;
			}
		}

		int detectorId = (int) detectorSpinner.getSelectedItemId();
		Double weight = null;
		if (weightFieldEnabled) {
			// The weight is only read when the weight feature is on; otherwise the stored weight
			// becomes null.
			NumberField.ParseResult rawWeight = weightController.parseInput();
			if (rawWeight.valid) {
				weight = rawWeight.value;
			} else {
				weightController.focus();
				validData = false;
			}
		}

		boolean useAutomaticArea = automaticAreaCheck.isChecked() && useLogLength;
		List<CustomFieldEntry> fieldEntries = new ArrayList<>();
		if (extensions != null) {
			for (FieldWidget extension : extensions) {
				// A widget returns null when its input is invalid; valid entries are collected in
				// widget order.
				CustomFieldEntry field = extension.getValue();
				if (field == null) {
					validData = false;
				} else {
					fieldEntries.add(field);
				}
			}
		}

		// The filename check comes last so the other fields have already shown their errors.
		String name = validateFilename();
		if (name == null) {
			validData = false;
		}

		if (!validData) {
			ViewUtils.hideKeyboard(activity);
			return null;
		}

		Integer timberTypeId = ViewUtils.getSelectedItemIdOrNull(timberTypeSpinner);
		// Blank shipment numbers and comments are stored as null rather than empty strings.
		String shipmentNumber = shipmentNumberEdit.getText().toString().trim();
		if (shipmentNumber.isEmpty()) {
			shipmentNumber = null;
		}
		String comment = commentEdit.getText().toString().trim();
		if (comment.isEmpty()) {
			comment = null;
		}

		measurement.setType(4);
		measurement.setRefType(selectedRefType);
		measurement.setReferenceSize(refObjectSize);
		measurement.setQrSizeReal(qrSize);
		// Auto contour and formula are stored as 1 and 0, or null when not used.
		measurement.setUseAutoContour(useAutomaticArea ? Integer.valueOf(1) : null);
		measurement.setTimberTypeId(timberTypeId);
		measurement.setFormula(useLogLength ? Integer.valueOf(0) : null);
		measurement.setDetectorId(detectorId);
		// Diameter cull is always cleared by this screen.
		measurement.setDiameterCull(null);
		measurement.setPictureName(name);
		measurement.setGroupId(selectedGroupIndex());
		measurement.setStorageId(ViewUtils.getSelectedItemIdOrNull(storageSpinner));
		measurement.setComment(comment);
		measurement.setWeight(weight);
		measurement.setShipmentNumber(shipmentNumber);
		measurement.setCustomFieldEntries(fieldEntries);
		// The piles array is replaced by a new one holding only the edited pile, so any other
		// piles are dropped.
		measurement.piles = new Pile[]{log};

		log.setTimberTypeId(timberTypeId);
		log.setLogLength(logLength);
		log.setTimberQualityId(ViewUtils.getSelectedItemIdOrNull(timberQualitySpinner));
		log.setAssortmentId(ViewUtils.getSelectedItemIdOrNull(assortmentSpinner));

		// Preferences are written from the updated measurement; sizes are stored only for the ref
		// type in use, so the other types keep their previous defaults.
		SharedPreferences.Editor editor = PreferencesProvider.getPreferences(context).edit();
		editor.putInt("last_used_ref_type", measurement.getRefType());
		if (useRefObject) {
			editor.putFloat("lastUsedRefSize", measurement.getReferenceSize().floatValue());
		}
		if (useQrCode) {
			editor.putFloat("last_used_qr_size", measurement.getQrSizeReal().floatValue());
		}
		if (useLogLength) {
			editor.putFloat("lastUsedLogLength", log.getLogLength().floatValue());
		}
		editor.putInt("timberType", measurement.getTimberTypeId());
		editor.putBoolean("use_automatic_coef_area", measurement.isUseAutoContour());

		// For new measurements the detector id is forced to 0 when detection is off, and the
		// result becomes the next default. When editing, the spinner's id set above stays and the
		// default is left unchanged.
		if (!editExisting) {
			if (detectorEnabled) {
				measurement.setDetectorId(detectorId);
			} else {
				measurement.setDetectorId(0);
			}
			editor.putInt("detector", measurement.getDetectorId());
		}

		editor.putBoolean("advancedSettings", showAdvanced);
		// Nullable values go through the IntListPrefsKt helpers, which take the boxed value
		// instead of an unboxed int.
		IntListPrefsKt.putIntOrRemove(editor, "storage", measurement.getStorageId());
		editor.putInt("group", measurement.getGroupId());
		IntListPrefsKt.putIntOrRemove(editor, "timberQuality", log.getTimberQualityId());
		IntListPrefsKt.putIntOrRemove(editor, "assortment", log.getAssortmentId());
		IntListPrefsKt.putDoubleOrRemove(editor, "weight", measurement.getWeight());
		editor.putString("shipmentNumber", measurement.getShipmentNumber());
		if (extensions != null) {
			for (FieldWidget extension : extensions) {
				extension.saveTo(editor);
			}
		}

		// apply writes asynchronously; the measurement is returned without waiting for the write.
		editor.apply();
		return measurement;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both fields hold the host activity; the cast requires the host to be a
		// SuperSettingsActivity.
		context = getActivity();
		activity = (SuperSettingsActivity) getActivity();
		initMeasurementSource();

		Bundle args = getArguments();
		// The arguments must carry a "measurement"; the fields below all derive from it.
		measurement = (Measurement) args.getSerializable("measurement");

		if (measurement.piles == null) {
			log = new Pile();
		} else {
			log = measurement.piles[0];
		}

		MeasureMode mode = (MeasureMode) args.getSerializable("measure_intention");
		boolean fromCapture = args.getBoolean("settings_on_start_of_measurement", false);
		// && binds tighter than ||, so this is SAVE_WITHOUT_MEASURING, or MEASURE_AFTER_CAPTURE
		// when opened at the start of measurement.
		saveWithoutMeasuring = mode == MeasureMode.SAVE_WITHOUT_MEASURING
				|| mode == MeasureMode.MEASURE_AFTER_CAPTURE && fromCapture;
		editExisting = mode == MeasureMode.EDIT_EXISTING;

		FeatureRegistry featureRegistry = FeatureRegistry.INSTANCE;
		detectorEnabled = featureRegistry.isFeatureEnabled(CoreFeature.MINIMUM_DIAMETER_DETECTION);
		detectorEditable = detectorEnabled && (saveWithoutMeasuring || fromCapture);
		weightFieldEnabled = featureRegistry.isFeatureEnabled(CoreFeature.WEIGHT_FIELD);
		refTypeChangeable = featureRegistry.isFeatureEnabled(ToolFeature.CHANGE_REF_TYPE);
		autoAreaChangeable = featureRegistry.isFeatureEnabled(ToolFeature.CHANGE_AUTO_CONTOUR_CHECKBOX);

		// Same filtering as populateSpinners, used here only to know whether ref type 2 is
		// offered.
		List<Integer> filteredRefTypes = RefTypeHelper.filterRefTypes(context, measurement.getRefType(),
				editExisting, refTypeOrder);
		qrSizeVisible = filteredRefTypes.contains(2);

		// Fall back to the reference object when the QR code type is not offered
		if (!saveWithoutMeasuring && !qrSizeVisible
				&& EqualityUtil.areEqual(measurement.getRefType(), 2)) {
			measurement.setRefType(0);
		}

		SharedPreferences preferences = PreferencesProvider.getPreferences(context);
		boolean advancedSettings = preferences.getBoolean("advancedSettings", false);
		advancedFieldsVisible = featureRegistry.isFeatureEnabled(ToolFeature.SETTINGS_ADVANCED_FIELDS);
		// Advanced rows show only when the stored preference and the feature are both on.
		showAdvanced = advancedSettings && advancedFieldsVisible;

		// Flags a stored reference size of about 1.2 under the 131072 unit system
		if (!saveWithoutMeasuring && measurement.getReferenceSize() != null) {
			boolean imperial = unitFormatter.getUnitSystemKind() == 131072;
			double refObjectSize = measurement.getReferenceSize();
			// For example, a stored size of 1.0 with kind 131072 sets the flag, while 1.22 does
			// not because it is above 1.21.
			defaultRefSize = refObjectSize >= 0.99f && refObjectSize <= 1.21f && imperial;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses the timed assortment popup so it does not stay on screen after the fragment
		// pauses.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Custom widgets put their own state into the bundle before the superclass saves.
		if (extensions != null) {
			for (FieldWidget extension : extensions) {
				extension.saveState(outState);
			}
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onInflated(View root, Bundle savedInstanceState) {
		// Returns without binding anything when the fragment is no longer attached.
		if (getActivity() == null) {
			return;
		}

		rootView = root;
		scrollView = root.findViewById(R.id.scroll);

		refTypeSpinner = root.findViewById(R.id.spn_ref_type);
		refSizeEdit1 = root.findViewById(R.id.ed_ref_size1);
		refSizeEdit2 = root.findViewById(R.id.ed_ref_size2);
		qrSizeEdit = root.findViewById(R.id.ed_qr_size);
		automaticAreaCheck = root.findViewById(R.id.cb_automatic_pile_area);
		logLengthRow = root.findViewById(R.id.tr_log_length);
		logLengthEdit1 = root.findViewById(R.id.ed_log_length1);
		logLengthEdit2 = root.findViewById(R.id.ed_log_length2);
		timberTypeSpinner = root.findViewById(R.id.spn_timber_type);
		detectorSpinner = root.findViewById(R.id.spn_detector);
		timberQualitySpinner = root.findViewById(R.id.spn_timber_quality);
		assortmentRow = root.findViewById(R.id.tr_assortment);
		assortmentSpinner = root.findViewById(R.id.spn_assortment);
		showAdvancedCheck = root.findViewById(R.id.cb_show_advanced);
		filenameEdit = root.findViewById(R.id.ed_filename);
		storageSpinner = root.findViewById(R.id.spn_storage);
		shipmentNumberEdit = root.findViewById(R.id.ed_shipment_number);
		weightEdit = root.findViewById(R.id.ed_weight);
		TextView weightUnit = root.findViewById(R.id.text_weight_unit);
		groupSpinner = root.findViewById(R.id.spn_group);
		refSizeRow = root.findViewById(R.id.tr_ref_size);
		qrSizeRow = root.findViewById(R.id.tr_qr_size);
		commentEdit = root.findViewById(R.id.ed_comment);
		View showAdvancedButton = root.findViewById(R.id.text_show_advanced);
		TextView refSizeLabel = root.findViewById(R.id.text_ref_size);
		TextView logLengthLabel = root.findViewById(R.id.text_log_length);
		View saveButton = root.findViewById(R.id.btn_save);

		refSizeUnit1 = root.findViewById(R.id.text_ref_size_unit1);
		refSizeUnit2 = root.findViewById(R.id.text_ref_size_unit2);
		logLengthUnit1 = root.findViewById(R.id.text_log_length_unit1);
		logLengthUnit2 = root.findViewById(R.id.text_log_length_unit2);
		TextView qrSizeLabel = root.findViewById(R.id.text_qr_size);
		TextView qrSizeUnit = root.findViewById(R.id.text_qr_size_unit);
		View storageSearchButton = root.findViewById(R.id.imgbtn_search);
		TableLayout table = root.findViewById(R.id.tl_settings);

		ProfileRepository profileRepository = Injector.component().profileRepository();
		// Custom fields are loaded on each inflation and their widgets appended to the settings
		// table.
		List<CustomField> customFields = new AssortmentLoader(context, profileRepository).load();
		extensions = FieldWidgetsKt.createFieldWidgets(context, customFields);
		for (FieldWidget widget : extensions) {
			widget.addView2(table);
		}

		root.findViewById(R.id.tr_qr_size).setVisibility(qrSizeVisible ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.tr_detector).setVisibility(detectorEnabled ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.tr_advanced).setVisibility(advancedFieldsVisible ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.tr_weight).setVisibility(weightFieldEnabled ? View.VISIBLE : View.GONE);
		refTypeSpinner.setEnabled(refTypeChangeable);
		automaticAreaCheck.setEnabled(autoAreaChangeable);
		detectorSpinner.setEnabled(detectorEditable);

		// On phones the fields get hint texts and a fixed width.
		if (DeviceUtils.isPhone(context)) {
			refSizeEdit1.setHint(R.string.reference_size);
			refSizeEdit1.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
			refSizeEdit2.setHint(R.string.reference_size);
			refSizeEdit2.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
			qrSizeEdit.setHint(getString(R.string.qr_size));
			logLengthEdit1.setHint(R.string.log_length);
			logLengthEdit1.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
			logLengthEdit2.setHint(R.string.log_length);
			logLengthEdit2.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
			filenameEdit.setHint(R.string.file_name);
			commentEdit.setHint(R.string.comment);
			shipmentNumberEdit.setHint(R.string.shipment_number);
			weightEdit.setHint(context.getString(R.string.weight) + " - " + context.getString(R.string.kg));
			weightEdit.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
		}

		// The controllers must exist before populateSpinners and the restore methods, which set
		// values through them.
		refSizeController = new HeightValidator(context, refSizeEdit1, refSizeUnit1, refSizeEdit2, refSizeUnit2, defaultRefSize);
		logLengthController = new LongRangeInput(context, logLengthEdit1, logLengthUnit1, logLengthEdit2, logLengthUnit2);
		weightController = new NumberField(context, weightEdit, weightUnit, unitFormatter.getUnitSystemKind());

		qrSizeUnit.setText(unitFormatter.preferredUnitLabel(Field.Girth.INSTANCE));
		ViewUtils.setupScrollFocus(activity, scrollView);
		populateSpinners();

		// On a fresh start either last-used or measurement values fill the form; on re-creation
		// only the extension widgets are restored here.
		if (savedInstanceState == null) {
			if (saveWithoutMeasuring) {
				restoreLastUsedValues(measurement.getPictureName());
			} else {
				restoreMeasurementValues();
			}
			for (FieldWidget extension : extensions) {
				String name = extension.getKey();
				String value = TypePredicatesKt.getCustomFieldValue(measurement, name);
				// Each widget gets the measurement's value for its key plus the
				// saveWithoutMeasuring flag.
				extension.setValue(saveWithoutMeasuring, value);
			}
		} else {
			restoreExtensionState(savedInstanceState);
		}

		if (measurementSource != null
				&& (measurementSource instanceof AutoCoefTutorial
				|| measurementSource instanceof ManualCoefTutorial)) {
			String hint = getString(R.string.measurement_options_desc) + "\n"
					+ getString(R.string.measurement_options_press_save);
			addHintRow(hint);
		}

		// The reference size tooltip includes the diameter unit label.
		String refSizeDesc = getString(
				R.string.pile_settings_reference_size_help,
				unitFormatter.formattedWithUnit(Field.Diameter.INSTANCE));
		TooltipKt.setTooltipOnClick(context, refSizeLabel, refSizeDesc);
		TooltipKt.setTooltipResOnClick(context, qrSizeLabel, R.string.hint_qr_size);
		TooltipKt.setTooltipResOnClick(context, logLengthLabel, R.string.pile_settings_log_length_help);

		// Listeners are attached after values are filled; the text watchers added here therefore
		// do not see the setValue calls made during restore.
		refTypeSpinner.setOnItemSelectedListener(new RefTypeSelectListener());
		timberTypeSpinner.setOnItemSelectedListener(new ResetTimberTypeListener());
		detectorSpinner.setOnItemSelectedListener(new DetectorSelectListener());
		timberQualitySpinner.setOnItemSelectedListener(new ResetAssortmentListener());
		assortmentSpinner.setOnItemSelectedListener(new AssortmentSelectListener());
		logLengthEdit1.addTextChangedListener(new RefSizeTextWatcher());
		logLengthEdit2.addTextChangedListener(new RefSizeTextWatcher());
		showAdvancedButton.setOnClickListener(new AdvancedToggleClick());
		showAdvancedCheck.setOnCheckedChangeListener(new AdvancedCheckListener());
		saveButton.setOnClickListener(new SaveClick());
		storageSearchButton.setOnClickListener(new StorageSearchClick());
	}

	class RefSizeTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reacts only while a log length field has focus, so programmatic changes such as an
			// assortment's ratio do not clear the assortment. Typing a length clears an assortment
			// whose ratio preset it and shows the popup.
			boolean hasFocus = logLengthEdit1.hasFocus() || logLengthEdit2.hasFocus();
			if (hasFocus) {
				boolean hasAssortmentLength = selectedAssortment != null
						&& selectedAssortment.getRatio() != null;
				if (hasAssortmentLength) {
					showResetAssortmentMessage(logLengthEdit1);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	class AdvancedCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Keeps the field in step with the checkbox; getSettings stores it under
			// "advancedSettings".
			showAdvanced = isChecked;
			setFilenameRowsVisible(showAdvanced);
		}
	}

	class AdvancedToggleClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Toggling the checkbox fires AdvancedCheckListener, which updates the rows.
			showAdvancedCheck.toggle();
		}
	}

	class AssortmentSelectListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Skips ids equal to lastAssortmentId, such as -1 right after a reset.
			if (id == lastAssortmentId) {
				return;
			}
			// Moving focus to the scroll view takes it off the log length fields, so the ratio set
			// below does not trigger RefSizeTextWatcher.
			scrollView.requestFocus();
			ViewUtils.hideKeyboard(getActivity());

			// Id -1 means no assortment; in that case nothing is preset and the earlier
			// selection's values stay.
			boolean anyAssortment = id != -1L;

			if (anyAssortment) {
				Species assortment = (Species) assortmentSpinner.getSelectedItem();
				selectedAssortment = assortment;

				if (assortment.getMinimum() != null) {
					// The id is recorded before setSelection so ResetTimberTypeListener ignores
					// the resulting event. For example, minimum 5 sets lastTimberTypeId to 5, and
					// the event with id 5 returns early.
					lastTimberTypeId = assortment.getMinimum();
					int minimum = timberTypeAdapter.getPositionForId(assortment.getMinimum().intValue());
					timberTypeSpinner.setSelection(minimum);
				}
				if (assortment.getMaximum() != null) {
					lastTimberQualityId = assortment.getMaximum();
					int quality = timberQualityAdapter.getPositionForId(assortment.getMaximum().intValue());
					timberQualitySpinner.setSelection(quality);
				}
				if (assortment.getRatio() != null) {
					// The assortment's ratio becomes the log length.
					logLengthController.setValue(assortment.getRatio().floatValue());
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	class RefTypeSelectListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The item id is the ref type itself, not the spinner position.
			updateRowVisibility((int) id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	class ResetAssortmentListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Ignores the selection the assortment made; a different user choice clears an
			// assortment that set a quality, without a popup.
			if (id == lastTimberQualityId) {
				return;
			}

			boolean hasAssortmentQuality = selectedAssortment != null
					&& selectedAssortment.getMaximum() != null;
			if (hasAssortmentQuality) {
				resetAssortment();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	class ResetTimberTypeListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// A user change of timber type clears an assortment that set one, with the popup
			// anchored at the selected item view.
			if (id == lastTimberTypeId) {
				return;
			}

			boolean hasAssortmentType = selectedAssortment != null
					&& selectedAssortment.getMinimum() != null;
			if (hasAssortmentType) {
				showResetAssortmentMessage(view);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	private class DetectorSelectListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Only when the detector is editable: the detector for the "detection_id" argument has
			// narrow mode switched on for item id 1 and off for any other.
			if (detectorEnabled && detectorEditable) {
				Bundle args = getArguments();
				long detectionId = args.getLong("detection_id");
				LogDetector detector = LogDetector.getInstance(detectionId);
				detector.setNarrowEnabled(id == 1L);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	class StorageSearchClick implements View.OnClickListener {
		private void setStorageSelection(Storage storage) {
			// A null storage is the picker's default entry and maps to position 0.
			int position = storage == null ? 0 : storageAdapter.getPositionForId(storage.getId());
			storageSpinner.setSelection(position);
		}

		@Override
		public void onClick(View v) {
			// The dialog is built once from the storages list and reused; the isAdded check keeps
			// it from being shown twice.
			if (storagePicker == null) {
				storagePicker = SearchableListDialog.newInstance(storages, true,
						getString(R.string.default_storage));
				storagePicker.setTitle(getString(R.string.storage));
				storagePicker.setSelectionListener(this::setStorageSelection);
			}
			if (!storagePicker.isAdded()) {
				storagePicker.show(getFragmentManager(), "storage_search");
			}
		}
	}

	class SaveClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Saving is left to the host activity.
			activity.onSaveClicked();
		}
	}

	@Override
	protected int getLayoutId() {
		// Layout inflated for this fragment and handed to onInflated as root.
		return R.layout.fragment_coef_pile_settings;
	}
}
