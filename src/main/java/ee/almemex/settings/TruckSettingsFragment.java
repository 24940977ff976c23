/*
 * Builds the settings form for a truck measurement: reference size, file name, storage and group,
 * truck details, an optional weight, custom fields, and one pager tab per pile. onCreate reads the
 * Measurement and measure mode from the fragment arguments and builds the pile adapter before any
 * view exists. onInflated then binds the views and fills them either from shared preferences (when
 * saving without measuring) or from the measurement, and then wires the listeners. getSettings
 * validates every tab and the shared fields, writes the results into the same Measurement object
 * and stores most of them in preferences as defaults for the next fillFromPreferences; it returns
 * null when anything is invalid.
 */
package ee.almemex.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TabPageIndicator;

import ee.almemex.R;
import ee.almemex.SuperSettingsActivity;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.color.Field;
import ee.almemex.color.MeasurementFormatter;
import ee.almemex.db.AssortmentLoader;
import ee.almemex.dialogs.SearchableListDialog;
import ee.almemex.fieldwidgets.FieldWidget;
import ee.almemex.fieldwidgets.FieldWidgetsKt;
import ee.almemex.inject.Injector;
import ee.almemex.models.CustomField;
import ee.almemex.models.CustomFieldEntry;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.models.Storage;
import ee.almemex.models.TypePredicatesKt;
import ee.almemex.overlay.FragmentPagerAdapterBase;
import ee.almemex.overlay.HeightValidator;
import ee.almemex.overlay.NumberField;
import ee.almemex.overlay.TooltipKt;
import ee.almemex.repo.StorageRepository;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.FileUtils;
import ee.almemex.util.IntListPrefsKt;
import ee.almemex.util.ItemAdapter;
import ee.almemex.util.AppLog;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.SavedData;
import ee.almemex.util.ViewUtils;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Both tab callbacks are routed to the pile adapter: a count change recomputes the tab titles, and
 * a removal request drops that tab.
 */
public class TruckSettingsFragment extends LazyInflateFragment implements TruckTabFragment.TruckCountListener, TruckTabFragment.TruckRemoveListener {
	private Context context;
	private SuperSettingsActivity parentActivity;
	private HeightValidator refSizeHelper;
	private ViewPager pager;
	/**
	 * Read from preferences in onCreate and changed by the checkbox; it is written back to
	 * preferences only by a successful getSettings.
	 */
	private boolean advancedSettings;
	private PileFragmentAdapter pileAdapter;
	private boolean hintsEnabled;
	private View rootView;
	private CheckBox advancedCheckBox;
	private View addButton;
	private EditText refSize1Input;
	private EditText refSize2Input;
	private EditText fileNameInput;
	private Spinner storageSpinner;
	private Spinner groupSpinner;
	private EditText licensePlateInput;
	private EditText ownerInput;
	private EditText shipmentNumberInput;
	private EditText weightInput;
	private EditText commentInput;
	private NumberField weightHelper;
	private ScrollView scrollView;
	private TabPageIndicator tabIndicator;
	/**
	 * Set in onCreate only when the measurement already has a reference size, and handed to
	 * HeightValidator in onInflated.
	 */
	private boolean autoRefSize;
	private List<Storage> storages;
	private SearchableListDialog storagePicker;
	private Measurement measurement;
	private ItemAdapter<Storage> storageAdapter;
	private MeasurementFormatter appSettings = Injector.component().measurementFormatter();
	/**
	 * True when the form starts from preferences with a single blank pile tab instead of from the
	 * measurement's saved piles.
	 */
	private boolean saveWithoutMeasuring;
	/**
	 * Stays null until onInflated runs, which is why the save and restore paths check it before
	 * iterating.
	 */
	private List<FieldWidget> extensions;
	private boolean weightEnabled;

	@Override
	protected int getLayoutId () {
		return R.layout.fragment_truck_settings;
	}

	@Override
	protected void onInflated (final View rootView, Bundle savedInstanceState) {
		// Every view lookup below needs an attached activity; context and the other fields used
		// here are set in onCreate, so that must run first.
		if (getActivity() == null) return;
		this.rootView = rootView;
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
		tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.cstm_indicator);
		pager = (ViewPager) rootView.findViewById(R.id.pager);
		refSize1Input = (EditText) rootView.findViewById(R.id.ed_ref_size1);
		refSize2Input = (EditText) rootView.findViewById(R.id.ed_ref_size2);
		advancedCheckBox = ((CheckBox) rootView.findViewById(R.id.cb_show_advanced));
		fileNameInput = (EditText) rootView.findViewById(R.id.ed_filename);
		storageSpinner = (Spinner) rootView.findViewById(R.id.spn_storage);
		groupSpinner = (Spinner) rootView.findViewById(R.id.spn_group);
		licensePlateInput = (EditText) rootView.findViewById(R.id.ed_license_plate);
		ownerInput = (EditText) rootView.findViewById(R.id.ed_owner);
		shipmentNumberInput = (EditText) rootView.findViewById(R.id.ed_shipment_number);
		weightInput = (EditText) rootView.findViewById(R.id.ed_weight);
		TextView weightUnitText = (TextView) rootView.findViewById(R.id.text_weight_unit);
		commentInput = (EditText) rootView.findViewById(R.id.ed_comment);
		addButton = rootView.findViewById(R.id.imgbtn_add);
		View showAdvancedText = rootView.findViewById(R.id.text_show_advanced);
		TextView refSizeText = (TextView) rootView.findViewById(R.id.text_ref_size);
		TextView refSizeUnit1 = (TextView) rootView.findViewById(R.id.text_ref_size_unit1);
		TextView refSizeUnit2 = (TextView) rootView.findViewById(R.id.text_ref_size_unit2);
		View saveButton = rootView.findViewById(R.id.btn_save);
		View searchStorage = rootView.findViewById(R.id.imgbtn_search);
		TableLayout fieldsTab = (TableLayout) rootView.findViewById(R.id.tl_settings);

		// One widget is created per loaded custom field, and each adds its own row to the settings
		// table.
		AssortmentLoader assortmentLoader = new AssortmentLoader(context, Injector.component().profileRepository());
		List<CustomField> customFields = assortmentLoader.load();
		extensions = FieldWidgetsKt.createFieldWidgets(context, customFields);
		for (FieldWidget f : extensions) {
			f.addView2(fieldsTab);
		}
		// Initial weight row visibility depends only on the feature flag; setAdvancedVisible later
		// also requires the advanced toggle.
		rootView.findViewById(R.id.tr_weight).setVisibility(weightEnabled ? View.VISIBLE : View.GONE);

		// Inline hints and fixed field widths are applied only when onCreate found
		// DeviceUtils.isPhone to be true.
		if (hintsEnabled) {
			refSize1Input.setHint(R.string.reference_size);
			refSize1Input.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
			refSize2Input.setHint(R.string.reference_size);
			refSize2Input.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
			fileNameInput.setHint(R.string.file_name);
			licensePlateInput.setHint(R.string.license_plate);
			ownerInput.setHint(R.string.owner);
			shipmentNumberInput.setHint(R.string.shipment_number);
			weightInput.setHint(context.getString(R.string.weight) + " - " + context.getString(R.string.kg));
			weightInput.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
			commentInput.setHint(R.string.comment);
		}

		ViewUtils.setupScrollFocus(parentActivity, scrollView);

		refSizeHelper = new HeightValidator(context, refSize1Input, refSizeUnit1, refSize2Input, refSizeUnit2, autoRefSize);
		weightHelper = new NumberField(context, weightInput, weightUnitText, appSettings.getUnitSystemKind());

		pager.setAdapter(pileAdapter);
		// A limit this high keeps every pile tab's page retained instead of destroyed, so
		// getSettings can reach every tab when it builds piles.
		pager.setOffscreenPageLimit(1000);
		tabIndicator.setViewPager(pager);

		loadStorages();

		// On a fresh start the fields are filled from preferences or from the measurement; after
		// recreation only the custom field widgets restore their own saved state here.
		if (savedInstanceState == null) {
			String filename;
			if (saveWithoutMeasuring) {
				filename = measurement.getPictureName();
				fillFromPreferences(filename);
			} else {
				fillFromMeasurement();
			}

			// Each custom field widget gets the measurement's stored value for its key, along with
			// the mode flag.
			for (FieldWidget f : extensions) {
				f.setValue(saveWithoutMeasuring, TypePredicatesKt.getCustomFieldValue(measurement, f.getKey()));
			}
		} else {
			restoreExtensions(savedInstanceState);
		}

		String tooltipText = getString(R.string.pile_settings_reference_size_help, appSettings.formattedWithUnit(Field.Diameter.INSTANCE));
		TooltipKt.setTooltipOnClick(context, refSizeText, tooltipText);

		addButton.setOnClickListener(new AddPileClickListener());
		saveButton.setOnClickListener(new SaveClickListener());
		showAdvancedText.setOnClickListener(new AdvancedToggleListener());
		advancedCheckBox.setOnCheckedChangeListener(new AdvancedCheckListener());
		searchStorage.setOnClickListener(new StorageClickListener());

		// size the add button and the pager once the layout has been measured
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Both sizes depend on measured heights, so they run only after the first global
				// layout pass; the listener then removes itself to run once, using the API that
				// matches the platform version.
				resizeAddButton();
				resizePager();
				ViewTreeObserver vto = rootView.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					vto.removeOnGlobalLayoutListener(this);
				} else {
					vto.removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	private void resizeAddButton () {
		// Makes the add button square, with each side equal to the height of its parent row.
		int tabsHeight = ((View)addButton.getParent()).getHeight();
		final ViewGroup.LayoutParams lp = addButton.getLayoutParams();
		lp.width = tabsHeight;
		lp.height = tabsHeight;
		addButton.setLayoutParams(lp);
		addButton.invalidate();
	}

	private void resizePager () {
		int pagePosition = pager.getCurrentItem();
		TruckTabFragment fragment = pileAdapter.getItem(pagePosition);
		View pageContent = fragment.getView();
		// The current page may not have a view yet, so resizing is skipped until it does.
		if (pageContent == null) return;
		// Measuring with 0 for both specs (UNSPECIFIED) gives the page's natural height, which the
		// pager then adopts so the surrounding ScrollView sizes correctly.
		pageContent.measure(0, 0);
		int pageHeight = pageContent.getMeasuredHeight();
		ViewGroup.LayoutParams lp = pager.getLayoutParams();
		lp.height = pageHeight;
		pager.setLayoutParams(lp);
		pager.invalidate();
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		parentActivity = (SuperSettingsActivity) getActivity();

		Bundle arguments = getArguments();
		// The arguments must contain a "measurement"; a missing bundle or key leads to failures
		// later in this method and in onInflated.
		measurement = (Measurement) arguments.getSerializable("measurement");
		MeasureMode measureIntention = (MeasureMode) arguments.getSerializable("measure_intention");
		boolean settingsOnStart = arguments.getBoolean("settings_on_start_of_measurement", false);

		// && binds tighter than ||, so this is true for SAVE_WITHOUT_MEASURING in any case, or for
		// MEASURE_AFTER_CAPTURE only when settings are opened at the start of measurement.
		saveWithoutMeasuring = measureIntention == MeasureMode.SAVE_WITHOUT_MEASURING || measureIntention == MeasureMode.MEASURE_AFTER_CAPTURE && settingsOnStart;

		advancedSettings = PreferencesProvider.getPreferences(context).getBoolean("advancedSettings", false);
		hintsEnabled = DeviceUtils.isPhone(context);

		// The adapter is built here, before the view exists, so tabIndicator is still null during
		// these first loads; notifyDataSetChanged checks for that.
		pileAdapter = new PileFragmentAdapter(getChildFragmentManager());
		if (saveWithoutMeasuring) {
			pileAdapter.loadSinglePile();
		} else {
			pileAdapter.loadPiles();
		}

		// autoRefSize becomes true only for an existing reference size from 0.99 to 1.21 inclusive
		// and a unit system kind equal to 131072; for example 1.2 qualifies, 1.22 does not.
		if (!saveWithoutMeasuring && measurement.getReferenceSize() != null) {
			boolean imperialReferenceSize = appSettings.getUnitSystemKind() == 131072;
			double rs = measurement.getReferenceSize();
			autoRefSize = rs >= 0.99f && rs <= 1.21f && imperialReferenceSize;
		}

		weightEnabled = FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.WEIGHT_FIELD);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		// extensions is null if the view was never inflated, in which case there is nothing to
		// save.
		if (extensions != null) {
			for (FieldWidget f : extensions) {
				f.saveState(outState);
			}
		}
		super.onSaveInstanceState(outState);
	}

	private void restoreExtensions(Bundle savedInstanceState) {
		if (extensions != null) {
			for (FieldWidget f : extensions) {
				f.restoreState(savedInstanceState);
			}
		}
	}

	/**
	 * The weight row needs both the weight feature and the advanced toggle, while the other rows
	 * follow the toggle alone; every pile tab is told the same state.
	 */
	private void setAdvancedVisible (boolean show) {
		int vis = show ? View.VISIBLE : View.GONE;
		int weightVis = weightEnabled && show ? View.VISIBLE : View.GONE;
		rootView.findViewById(R.id.tr_weight).setVisibility(weightVis);
		rootView.findViewById(R.id.tr_filename).setVisibility(vis);
		rootView.findViewById(R.id.tr_storage).setVisibility(vis);
		rootView.findViewById(R.id.tr_group).setVisibility(vis);
		rootView.findViewById(R.id.tr_license_plate).setVisibility(vis);
		rootView.findViewById(R.id.tr_owner).setVisibility(vis);
		rootView.findViewById(R.id.tr_shipment_number).setVisibility(vis);
		rootView.findViewById(R.id.tr_comment).setVisibility(vis);
		for (int i = 0; i < pileAdapter.getCount(); i++)
			pileAdapter.getItem(i).setShowAdvanced(show);
	}

	private int selectedGroupPosition () {
		return groupSpinner.getSelectedItemPosition();
	}

	/**
	 * Returns the trimmed text, or null when it is empty after trimming, so blank inputs are
	 * stored as null.
	 */
	private String textOrNull (EditText editText) {
		String str = editText.getText().toString().trim();
		if (str == null || str.length() == 0) return null;
		return str;
	}

	private void updateAdvancedState () {
		advancedCheckBox.setChecked(advancedSettings);
		setAdvancedVisible(advancedSettings);
	}

	/**
	 * Blank optional values are skipped so that existing field contents or widget defaults are
	 * kept.
	 */
	private void fillFromMeasurement () {
		updateAdvancedState();
		if (measurement.getReferenceSize() != null) refSizeHelper.setValue(measurement.getReferenceSize());
		fileNameInput.setText(measurement.getPictureName());
		ViewUtils.setSpinnerSelection(storageSpinner, measurement.getStorageId());
		// The group id is used directly as a spinner position, matching getSettings, which stores
		// the selected position as the group id.
		groupSpinner.setSelection(measurement.getGroupId());
		licensePlateInput.setText(measurement.getTruckLicense());
		ownerInput.setText(measurement.getOwner());
		if (measurement.getShipmentNumber() != null) shipmentNumberInput.setText(measurement.getShipmentNumber());
		if (measurement.getWeight() != null) weightHelper.setValue(measurement.getWeight());
		if (measurement.getComment() != null) commentInput.setText(measurement.getComment());
	}

	private void fillFromPreferences (String filename) {
		updateAdvancedState();

		SharedPreferences prefs = PreferencesProvider.getPreferences(context);
		boolean metric = appSettings.getUnitSystemKind() == 65536;
		// Uses the last saved reference size, or a default of 1.0 when the unit system kind equals
		// 65536 and 1.22 otherwise.
		double refSize = prefs.getFloat("lastUsedRefSize", metric ? 1.0F : 1.22F);
		refSizeHelper.setValue(refSize);
		fileNameInput.setText(filename);
		int storageId = prefs.getInt("storage", -1);
		ViewUtils.setSpinnerSelection(storageSpinner, storageId);
		// Defaults to position 3, the "uncategorized" entry in the groups array built by
		// loadStorages.
		int group = prefs.getInt("group", 3);
		groupSpinner.setSelection(group);
		licensePlateInput.setText(prefs.getString("licensePlate", ""));
		ownerInput.setText(prefs.getString("owner", ""));
		shipmentNumberInput.setText(prefs.getString("shipmentNumber", ""));
		// Weight is only filled when a value was stored, so the field otherwise stays empty.
		if (prefs.contains("weight")) {
			double weight = prefs.getFloat("weight", 1000);
			weightHelper.setValue(weight);
		}
		// Comments are never carried over from an earlier measurement.
		commentInput.setText("");
	}

	/**
	 * @return the trimmed file name, or null if it failed validation
	 */
	private String validateFilename () {
		Storage storage = (Storage) storageSpinner.getSelectedItem();
		String pileDir = PictureFiles.getMeasurementDir(context, selectedGroupPosition(), storage);
		String filename = fileNameInput.getText().toString().trim();
		boolean valid = true;
		// An unchanged name passes without checks, so re-saving an existing measurement does not
		// fail on its own file existing.
		if (!filename.equals(measurement.getPictureName())) {
			String reason = null;
			if (filename.length() == 0) {
				reason = context.getString(R.string.empty_filename_error);
				valid = false;
			} else if (filename.length() >= 120) {
				reason = getString(R.string.name_too_long);
				valid = false;
			} else if (FileUtils.containsIllegalChar(filename)) {
				reason = context.getString(R.string.illegal_characters_in_name);
				valid = false;
			} else if (pileDir != null) {
				File target = new File(pileDir + filename + "." + measurement.getExtension());
				if (target.exists()) {
					reason = context.getString(R.string.file_exists);
					valid = false;
				}
			}
			// Only the first failing rule's message is shown on the field.
			if (!valid) fileNameInput.setError(reason);
		}
		if (valid) {
			return filename;
		}
		return null;
	}

	@Override
	public void onCountChanged (int newCount) {
		// Recomputes tab titles, because a tab's count changes the log-number ranges of every
		// later tab.
		pileAdapter.notifyDataSetChanged();
	}

	@Override
	public void onRemoveRequested (TruckTabFragment tab) {
		// Once a single tab remains it is made non-removable, so the form always keeps at least
		// one pile.
		int pos = pileAdapter.getItemPosition(tab);
		pileAdapter.removeItem(pos);
		if (pileAdapter.getCount() == 1) pileAdapter.getItem(0).setRemovable(false);
	}

	@Override
	public Measurement getSettings () {
		boolean piledataInvalid = false;
		List<Pile> piles = new ArrayList<>();
		// Tabs are visited in order; the first tab whose pile fails to build is brought to the
		// front and stops the loop, and piles becomes null.
		for (int i = 0; i < pileAdapter.getCount(); i++) {
			String tmp = "validateWarnSave... findOrGetItem: " + i;
			AppLog.logDebug(tmp);
			// Prefers the fragment attached under the pager's tag for that position and falls back
			// to the adapter's own list.
			TruckTabFragment tab = pileAdapter.findFragment(pager, i);
			Pile pile = tab.buildPile();
			if (pile == null) {
				pager.setCurrentItem(i);
				tabIndicator.setCurrentItem(i);
				ViewUtils.hideKeyboard(getActivity());
				piledataInvalid = true;
				piles = null;
				break;
			} else {
				if (pile == null) continue;
				piles.add(pile);
				int tabEntries = tab.getCount();
				// A tab with count n contributes its pile plus n - 1 copies, so counts 1 and 3
				// give four piles in total.
				for (int j = 1; j < tabEntries; j++) {
					piles.add(new Pile(pile));
				}
			}
		}

		boolean validTruckmeta = true;
		Double refSize = refSizeHelper.getValue();
		// The checks below still run after an invalid pile tab, so the reference size, weight,
		// custom field and file name errors are all focused or marked in the same attempt.
		if (refSize == null) {
			validTruckmeta = false;
			refSizeHelper.focus();
		}

		Double weight = null;
		// Weight is parsed only when the feature is enabled; otherwise it is saved as null.
		if (weightEnabled) {
			NumberField.ParseResult weightResult = weightHelper.parseInput();
			if (weightResult.valid) {
				weight = weightResult.value;
			} else {
				validTruckmeta = false;
				weightHelper.focus();
			}
		}

		List<CustomFieldEntry> customFieldValues = new ArrayList<>();
		if (extensions != null) {
			for (FieldWidget f : extensions) {
				CustomFieldEntry value = f.getValue();
				// A null value from a widget means its input is invalid; the loop continues so
				// every widget is still asked.
				if (value == null) {
					validTruckmeta = false;
					continue;
				}
				customFieldValues.add(value);
			}
		}

		String filename = validateFilename();

		boolean savedFields = false;
		// Nothing is written unless the piles, the file name and the shared fields are all valid,
		// so a failed attempt leaves the measurement and preferences untouched.
		if (!piledataInvalid && filename != null && validTruckmeta) {
			measurement.setType(3);
			measurement.setRefType(0);
			measurement.setReferenceSize(refSize);
			measurement.setPiles(piles.toArray(new Pile[0]));
			measurement.setPictureName(filename);
			measurement.setStorageId(ViewUtils.getSelectedItemIdOrNull(storageSpinner));
			measurement.setGroupId(selectedGroupPosition());
			measurement.setTruckLicense(textOrNull(licensePlateInput));
			measurement.setOwner(textOrNull(ownerInput));
			measurement.setShipmentNumber(textOrNull(shipmentNumberInput));
			measurement.setWeight(weight);
			measurement.setComment(textOrNull(commentInput));
			// The measurement's timber type is taken from the first pile, which exists because
			// every tab contributes at least its own pile.
			measurement.setTimberTypeId(piles.get(0).getTimberTypeId());
			measurement.setCustomFieldEntries(customFieldValues);
			savedFields = true;

			SharedPreferences.Editor editor = PreferencesProvider.getPreferences(context).edit();

			// Defaults for the next preference-filled form come from the first pile only.
			Pile pile = piles.get(0);
			editor.putFloat("lastUsedRefSize", refSize.floatValue());
			editor.putInt("timberType",pile.getTimberTypeId());
			editor.putFloat("lastUsedLogLength", pile.getLogLength().floatValue());
			editor.putFloat("lastUsedCoef", pile.getCoefficient().floatValue());
			editor.putFloat("lastUsedLoadWidth", pile.getLoadWidth().floatValue());
			editor.putBoolean("advancedSettings", advancedSettings);
			IntListPrefsKt.putIntOrRemove(editor, "timberQuality", pile.getTimberQualityId());
			IntListPrefsKt.putIntOrRemove(editor, "assortment", pile.getAssortmentId());
			IntListPrefsKt.putIntOrRemove(editor, "storage", measurement.getStorageId());
			IntListPrefsKt.putDoubleOrRemove(editor, "weight", measurement.getWeight());
			editor.putInt("group", measurement.getGroupId());
			editor.putString("licensePlate", measurement.getTruckLicense());
			editor.putString("owner", measurement.getOwner());
			editor.putString("shipmentNumber", measurement.getShipmentNumber());

			if (extensions != null) {
				for (FieldWidget f : extensions) {
					f.saveTo(editor);
				}
			}

			// apply writes the preferences asynchronously, after the measurement has already been
			// filled in.
			editor.apply();
		}

		if (savedFields) {
			return measurement;
		} else {
			// The keyboard is hidden on failure so the highlighted errors are visible.
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
			return null;
		}
	}

	private void loadStorages () {
		StorageRepository storageRepository = StorageRepository.getInstance(context);
		storages = storageRepository.getVisibleItems();
		// The order of these four groups matters: group ids are stored as positions in this array.
		String[] groups = {
				getResources().getString(R.string.inventory),
				getResources().getString(R.string.incoming),
				getResources().getString(R.string.outgoing),
				getResources().getString(R.string.uncategorized)
		};
		storageAdapter = new ItemAdapter<>(context, true, storages);
		storageAdapter.setPromptText(getString(R.string.default_storage));
		ArrayAdapter<String> groupAdapter = new ArrayAdapter<>(context, R.layout.widget_spinner_item_default, groups);
		groupAdapter.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);
		storageSpinner.setAdapter(storageAdapter);
		groupSpinner.setAdapter(groupAdapter);
	}

	class AddPileClickListener implements View.OnClickListener {
		@Override
		public void onClick (View v) {
			// The new tab is seeded with the current tab's load values and is always removable;
			// going from one tab to two also makes the first tab removable.
			int currentPileIndex = pager.getCurrentItem();
			TruckTabFragment currentTab = pileAdapter.getItem(currentPileIndex);
			if (pileAdapter.getCount() == 1) {
				currentTab.setRemovable(true);
			}
			SavedData loadValues = currentTab.getLoadValues();
			pileAdapter.addFragment(loadValues);
			tabIndicator.setCurrentItem(pileAdapter.getCount() - 1);
			ViewUtils.hideKeyboard(getActivity());
		}
	}

	class SaveClickListener implements View.OnClickListener {
		@Override
		public void onClick (View view) {
			// Saving is handled by the activity, which is expected to call getSettings.
			parentActivity.onSaveClicked();
		}
	}

	class AdvancedCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged (CompoundButton button, boolean state) {
			advancedSettings = state;
			setAdvancedVisible(advancedSettings);
			// Showing or hiding advanced rows changes the current page's height, so the pager is
			// resized again.
			resizePager();
		}
	}

	class AdvancedToggleListener implements View.OnClickListener {
		@Override
		public void onClick (View v) {
			advancedCheckBox.toggle();
		}
	}

	class StorageClickListener implements View.OnClickListener {
		@Override
		public void onClick (View v) {
			// The dialog is created once and reused; its selection sets the storage spinner.
			if (storagePicker == null) {
				storagePicker = SearchableListDialog.newInstance(storages, true, getString(R.string.default_storage));
				storagePicker.setTitle(getString(R.string.storage));
				storagePicker.setSelectionListener((SearchableListDialog.ItemSelectionListener<Storage>) storage -> {
					selectStorage(storage);
				});
			}
			// Skips showing when the dialog is already added, so repeated taps do not open it
			// twice.
			if (!storagePicker.isAdded()) {
				storagePicker.show(getFragmentManager(), "storage_search");
			}
		}

		private void selectStorage (Storage storage) {
			// A null choice selects position 0; otherwise the position is looked up by storage id.
			int position = storage == null ? 0 : storageAdapter.getPositionForId(storage.getId());
			storageSpinner.setSelection(position);
		}
	}

	class PileFragmentAdapter extends FragmentPagerAdapterBase {
		private final FragmentManager fragmentManager;
		/**
		 * Transactions from instantiateItem calls are collected here and committed together in
		 * finishUpdate.
		 */
		private FragmentTransaction transaction = null;
		/**
		 * This list, not the fragment manager, defines the pages; titles stays parallel to it and
		 * is rebuilt by updateTitles.
		 */
		private List<TruckTabFragment> fragments = new ArrayList<>();
		private List<String> titles = new ArrayList<>();

		public PileFragmentAdapter (FragmentManager fm) {
			super(fm);
			fragmentManager = fm;
		}

		public void addFragment (SavedData loadValues) {
			Bundle args = new Bundle();
			args.putSerializable("load_values", loadValues);
			args.putBoolean("show_advanced", advancedSettings);
			args.putBoolean("removable", true);
			TruckTabFragment tab = new TruckTabFragment();
			tab.setArguments(args);
			fragments.add(tab);
			notifyDataSetChanged();
		}

		/**
		 * Looks up by the same tag that instantiateItem uses when adding a fragment.
		 */
		public TruckTabFragment findFragment (View container, int position) {
			String name = makeTag(container.getId(), position);
			TruckTabFragment fragment = (TruckTabFragment) fragmentManager.findFragmentByTag(name);
			if (fragment == null) fragment = getItem(position);
			return fragment;
		}

		@Override
		public TruckTabFragment getItem (int i) {
			return fragments.get(i);
		}

		/**
		 * Tags follow the "android:switcher:<view id>:<position>" format that the FragmentManager
		 * lookups here depend on.
		 */
		public String makeTag (int viewId, int position) {
			return "android:switcher:" + viewId + ":" + position;
		}

		public void removeItem (int pos) {
			fragments.remove(pos);
			notifyDataSetChanged();
		}

		public void loadPiles () {
			fragments.clear();
			// one tab per saved pile
			Pile[] oldPiles = measurement.getPiles();
			// Tabs are removable only when there is more than one saved pile.
			boolean removable = oldPiles.length > 1;
			for (Pile pile : oldPiles) {
				Bundle args = new Bundle();
				args.putSerializable("pile", pile);
				args.putBoolean("show_advanced", advancedSettings);
				args.putBoolean("removable", removable);
				TruckTabFragment tab = new TruckTabFragment();
				tab.setArguments(args);
				fragments.add(tab);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount () {
			return fragments.size();
		}

		/**
		 * Returning POSITION_NONE for fragments no longer in the list makes the ViewPager drop
		 * their pages after a removal.
		 */
		@Override
		public int getItemPosition (Object object) {
			int index = fragments.indexOf(object);
			if (index >= 0) {
				return index;
			} else {
				return POSITION_NONE;
			}
		}

		@Override
		public CharSequence getPageTitle (int position) {
			return titles.get(position);
		}

		/**
		 * A single tab with no pile argument and not removable, used when saving without
		 * measuring.
		 */
		public void loadSinglePile () {
			fragments.clear();
			Bundle args = new Bundle();
			args.putBoolean("show_advanced", advancedSettings);
			args.putBoolean("removable", false);
			TruckTabFragment tab = new TruckTabFragment();
			tab.setArguments(args);
			fragments.add(tab);
			notifyDataSetChanged();
		}

		/**
		 * Gives each tab a title of consecutive log numbers based on its count; counts 1, 3 and 2
		 * give "1", "2-4" and "5-6", and each range is also passed to its tab.
		 */
		public void updateTitles () {
			titles.clear();
			int logNumber = 1;
			for (int i = 0; i < fragments.size(); i++) {
				TruckTabFragment fragment = fragments.get(i);
				int startNumber = logNumber;
				// The compound assignment moves logNumber to the range's end; the later +1 sets
				// the start of the next tab.
				int endNumber = logNumber += fragment.getCount() - 1;
				StringBuilder name = new StringBuilder();
				if (startNumber == endNumber) name.append(startNumber);
				else name.append(startNumber).append('-').append(endNumber);
				titles.add(name.toString());
				fragment.setLogLengthRange(startNumber, endNumber);
				logNumber = logNumber + 1;
			}
		}

		@Override
		public Object instantiateItem (View container, int position) {
			if (transaction == null) {
				transaction = fragmentManager.beginTransaction();
			}
			String name = makeTag(container.getId(), position);
			Fragment fragment = fragmentManager.findFragmentByTag(name);
			// An existing fragment under the position tag is reattached; otherwise the list's
			// fragment is added with that tag.
			if (fragment != null) {
				AppLog.logVerbose("Attaching item #" + position + ": f=" + fragment);
				transaction.attach(fragment);
			} else {
				fragment = getItem(position);
				AppLog.logVerbose("Adding item #" + position + ": f=" + fragment);
				transaction.add(container.getId(), fragment, makeTag(container.getId(), position));
			}
			return fragment;
		}

		@Override
		public void finishUpdate (ViewGroup container) {
			if (transaction != null) {
				// Committing now rather than later keeps fragments findable by tag as soon as the
				// update finishes.
				transaction.commitNowAllowingStateLoss();
				transaction = null;
			}
			super.finishUpdate(container);
		}

		@Override
		public void notifyDataSetChanged () {
			updateTitles();
			// The indicator is updated only once onInflated has created it.
			if (tabIndicator != null) tabIndicator.notifyDataSetChanged();
			super.notifyDataSetChanged();
		}

		@Override
		public void restoreState (Parcelable savedState, ClassLoader loader) {
			super.restoreState(savedState, loader);

			// After restoring, the page list is rebuilt from the base class's fragments in the
			// order it returns them, and titles are recomputed.
			List<Fragment> baseList = super.getFragments();

			fragments.clear();
			for (Fragment fragment : baseList) {
				fragments.add((TruckTabFragment) fragment);
			}
			updateTitles();

			notifyDataSetChanged();
		}
	}

}
