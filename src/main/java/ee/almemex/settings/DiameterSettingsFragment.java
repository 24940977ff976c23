/*
 * Builds the settings form for one diameter measurement, checks what the user entered, and writes
 * it back into a Measurement and into shared preferences. onCreate reads the Measurement and the
 * measure mode from the arguments and decides which features and rows apply. onInflated finds the
 * views, builds the custom field widgets and fills the spinners. It then loads values from
 * preferences or from the Measurement, and only after that attaches the listeners. The item
 * listeners keep assortment, timber type, timber quality, log length, diameter profile and
 * diameter cull consistent with each other, using stored last ids so that selections made by code
 * do not undo each other. getSettings checks every input and returns null on any error; otherwise
 * it updates the Measurement and its single pile and saves the choices as defaults for the next
 * form.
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
import ee.almemex.fieldwidgets.FieldWidget;
import ee.almemex.fieldwidgets.FieldWidgetsKt;
import ee.almemex.db.AssortmentLoader;
import ee.almemex.db.AssortmentStore;
import ee.almemex.db.ProfileRepository;
import ee.almemex.detector.DetectorRepository;
import ee.almemex.dialogs.SearchableListDialog;
import ee.almemex.inject.BaseInjector;
import ee.almemex.inject.Injector;
import ee.almemex.jni.LogDetector;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.models.Batch;
import ee.almemex.models.CustomField;
import ee.almemex.models.CustomFieldEntry;
import ee.almemex.models.TypePredicatesKt;
import ee.almemex.models.Measurement;
import ee.almemex.models.Pile;
import ee.almemex.models.Section;
import ee.almemex.models.Species;
import ee.almemex.models.Storage;
import ee.almemex.models.TimberQuality;
import ee.almemex.models.TimberType;
import ee.almemex.repo.StorageRepository;
import ee.almemex.repo.WoodQualityRepository;
import ee.almemex.repo.WoodTypeRepository;
import ee.almemex.tutorial.DiameterTutorial;
import ee.almemex.tutorial.ShortTutorial;
import ee.almemex.tutorial.TutorialBase;
import ee.almemex.tutorial.TutorialManager;
import ee.almemex.overlay.HeightValidator;
import ee.almemex.overlay.LongRangeInput;
import ee.almemex.overlay.NumberField;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.overlay.TooltipKt;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.EqualityUtil;
import ee.almemex.util.FileUtils;
import ee.almemex.util.GeometryUtils;
import ee.almemex.util.IntListPrefsKt;
import ee.almemex.util.ItemAdapter;
import ee.almemex.util.NamedItem;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.RefTypeHelper;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.ViewUtils;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureRegistry;
import ee.almemex.util.features.ToolFeature;
import ee.almemex.color.Conversions;
import ee.almemex.color.MeasurementFormatter;
import ee.almemex.color.Unit.LengthUnit;
import ee.almemex.color.Field.Circumference;
import ee.almemex.color.Field.Diameter;
import ee.almemex.color.Field.Girth;
import ee.almemex.color.Field.Slope;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings page whose layout is inflated lazily: onInflated runs once the content view exists, and
 * getSettings overrides the parent's hook that produces the edited Measurement, or null.
 */
public class DiameterSettingsFragment extends LazyInflateFragment {
  /**
   * The host activity, captured in onCreate; it is the same object as settingsActivity.
   */
  private Context context;
  private SuperSettingsActivity settingsActivity;
  /**
   * Measurement deserialized from the "measurement" argument; getSettings changes and returns this
   * same instance.
   */
  private Measurement m;
  /**
   * Set from DeviceUtils.isPhone in onCreate; when true, onInflated adds hints and fixed widths to
   * the edit texts. fillFromPreferences uses its own local of the same name instead.
   */
  private boolean imperialUnits;
  /**
   * Feature flag that controls the detector row, the detector id stored by getSettings and whether
   * DetectionToggleListener acts.
   */
  private boolean minimumDiameterDetection;
  /**
   * Current state of the show-advanced checkbox; it can only start true when
   * advancedFieldsAvailable, and it is saved under "advancedSettings" by getSettings.
   */
  private boolean advancedSettings;
  private boolean advancedFieldsAvailable;
  private boolean refSizeEnabled;
  /**
   * True when at least one visible cull exists; it is set in populateSpinners and so only holds
   * after that call.
   */
  private boolean diameterCullEnabled;
  /**
   * Whether the detector spinner can be changed: this needs minimumDiameterDetection plus either
   * saveWithoutMeasuring or the settings_on_start_of_measurement argument.
   */
  private boolean detectorEnabled;
  private boolean weightEnabled;
  /**
   * True for MeasureMode.EDIT_EXISTING; getSettings then keeps the stored detector id, and the
   * ref-type filter receives this flag.
   */
  private boolean editingExisting;
  private boolean diameterProfileEnabled;
  /**
   * When true, the form starts from preferences instead of the Measurement, and populateSpinners
   * skips adding the Measurement's own hidden or unknown items.
   */
  private boolean saveWithoutMeasuring;
  /**
   * Passed to HeightValidator; true only when the stored reference size lies in 0.99..1.21 and the
   * unit system kind is 131072. It stays false when saveWithoutMeasuring or when no size is
   * stored.
   */
  private boolean refSizeInRange;
  /**
   * Visible storages, plus the Measurement's current one when it is missing from them; the storage
   * spinner adapter and the search dialog share this list.
   */
  private List<Storage> storages;
  /**
   * Created on the first search click and reused afterwards.
   */
  private SearchableListDialog storageSearchDialog;
  /**
   * Timed popup from resetAssortmentWithHint, kept so that onPause can dismiss it.
   */
  private PopupWindow tpop;
  /**
   * Used by addHintRow to find the TableLayout that receives the hint row.
   */
  private View assortmentRow;

  /**
   * Widgets built in onInflated from AssortmentLoader; null until then, which is why
   * restoreFieldState, getSettings and onSaveInstanceState check for null.
   */
  private List<FieldWidget> customFields;

  /**
   * First pile of the Measurement, or a new Pile when it has none; getSettings writes into it and
   * makes it the only pile.
   */
  private Pile pile;

  /**
   * Current tutorial from TutorialManager, or null; a DiameterTutorial or ShortTutorial adds a
   * hint row when the view is inflated.
   */
  private TutorialBase tutorialMode;

  // Views
  private Spinner refTypeSpinner;
  private EditText refSizeEt1;
  private EditText refSizeEt2;
  private EditText qrSizeEt;
  private Spinner timberTypeSpinner;
  private EditText logLengthEt1;
  private EditText logLengthEt2;
  private Spinner volumeFormulaSpinner;
  private Spinner timberQualitySpinner;
  private Spinner assortmentSpinner;
  private EditText fileNameEditText;
  private Spinner storageSpinner;
  private EditText shipmentNumberEditText;
  private EditText weightEditText;
  private Spinner groupSpinner;
  private Spinner diameterCullSpinner;
  private EditText commentEditText;
  private Spinner diameterProfileSpinner;
  private CheckBox showAdvref;
  private Spinner detector;
  private EditText taperEt;

  private ScrollView scroll;
  private View refSizeRow;
  private View qrSizeRow;
  private View rootView;

  // Data validators
  private HeightValidator refSizeInput;
  /**
   * logLength and weightInput, like refSizeInput, are created in onInflated before the fill
   * methods call setValue on them; getSettings reads values through these helpers rather than from
   * the edit texts.
   */
  private LongRangeInput logLength;
  private NumberField weightInput;
  /**
   * Adapters built in populateSpinners; their getPositionForId maps stored ids to spinner
   * positions.
   */
  private ItemAdapter<TimberQuality> timberTypeAdapter;
  private ItemAdapter<TimberType> timberQualityAdapter;
  private ItemAdapter<NamedItem> refTypeAdapter;
  private ItemAdapter<Storage> storageAdapter;
  private ItemAdapter<Species> assortmentAdapter;
  private ItemAdapter<Section> diameterCullAdapter;
  private ItemAdapter<Batch> diameterProfileAdapter;
  private ItemAdapter<NamedItem> detectorAdapter;
  private ItemAdapter<NamedItem> volumeFormulaAdapter;

  /**
   * True when the filtered reference types include 2; it controls the ref-type and QR size rows
   * and whether a stored type 2 is reset to 0.
   */
  private boolean refTypeEnabled;

  /**
   * The group is stored as the spinner position: 0 inventory, 1 incoming, 2 outgoing, 3
   * uncategorized, following the array order in populateSpinners.
   */
  private int groupPosition() {
    return groupSpinner.getSelectedItemPosition();
  }

  /**
   * Keeps advancedSettings in step with the checkbox and shows or hides the advanced rows at once.
   */
  class AdvancedToggleListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      advancedSettings = isChecked;
      setAdvancedRowsVisible(advancedSettings);
    }
  }
  /**
   * Formatter used to convert values to and from the preferred unit system and to label them.
   */
  private MeasurementFormatter nf = Injector.component().measurementFormatter();
  /**
   * Ids of the timber type and quality last set by AssortmentListener. The type and quality
   * listeners return early when the new selection equals them, so an assortment's own choices do
   * not reset that assortment. All of these start at -1.
   */
  private int lastTimberTypeId = -1;
  private int lastTimberQualityId = -1;
  private int lastAssortmentId = -1;
  private int lastDiameterProfileId = -1;
  private int lastDiameterCullId = -1;
  /**
   * Set by AssortmentListener and cleared by clearAssortment; the timber type, quality and log
   * length listeners only act when it is not null.
   */
  private Species selectedAssortment;
  /**
   * Visible assortments from the store, plus a hidden or unknown current one; getSettings searches
   * this list for the weight coefficient.
   */
  private List<Species> assortments;
  /**
   * Reference types offered to RefTypeHelper.filterRefTypes; updateRefRows shows the size row for
   * 0 and the QR size row for 2.
   */
  private static final int[] allowedRefTypes = {0, 2};

  /**
   * Only reads the current tutorial; it is called from onCreate so that tutorialMode is known
   * before onInflated.
   */
  private void initMeasurementMode() {
    TutorialManager tm = TutorialManager.getInstance(context);
    tutorialMode = tm.getCurrent();
  }

  /**
   * Lets a tap on the advanced label flip the checkbox, which then fires AdvancedToggleListener.
   */
  class ShowAdvancedClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      showAdvref.toggle();
    }
  }

  /**
   * Editing the log length by hand drops an assortment that sets a log length (one with a non-null
   * ratio), because the length no longer matches it.
   */
  class LogLengthWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Changes made by code, such as logLength.setValue in AssortmentListener after
      // scroll.requestFocus has moved focus away, happen with neither field focused and are
      // ignored here.
      boolean hasFocus = logLengthEt1.hasFocus() || logLengthEt2.hasFocus();
      if (!hasFocus) return;
      Species as = selectedAssortment;
      if (as != null) {
        if (as.getRatio() != null) {
          // The hint popup is anchored to the first log length field even when the second one was
          // edited.
          resetAssortmentWithHint(logLengthEt1);
        }
      }
    }
    @Override
    public void afterTextChanged(Editable s) {}
  }

  /**
   * An id of 0 shows only the reference size row, 2 shows only the QR size row, and any other id
   * hides both.
   */
  private void updateRefRows(int id) {
    refSizeRow.setVisibility(id == 0 ? View.VISIBLE : View.GONE);
    qrSizeRow.setVisibility(id == 2 ? View.VISIBLE : View.GONE);
  }

  class RefTypeListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // The item id is the reference type, not the position, because the list is filtered.
      updateRefRows((int) id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
  }

  /**
   * Loads every list, creates the adapters and binds them. It must run before fillFromMeasurement
   * or fillFromPreferences, which select items by id through these adapters.
   */
  private void populateSpinners() {
    // prepare data and adapters
    List<Integer> availableRefTypes = RefTypeHelper.filterRefTypes(context, m.getRefType(), editingExisting, allowedRefTypes);
    List<NamedItem> refTypeItems = RefTypeHelper.toRefTypeItems(context, availableRefTypes);

    WoodTypeRepository woodTypes = WoodTypeRepository.getInstance(context);
    WoodQualityRepository woodQualities = WoodQualityRepository.getInstance(context);
    AssortmentStore assortmentStore = Injector.component().getAssortmentStore();
    ProfileRepository diameterProfileRepository = Injector.component().diameterProfileStore();

    List<TimberQuality> timberTypes = woodTypes.getVisibleTypes();
    List<TimberType> timberQualities = woodQualities.getVisibleQualities();
    assortments = assortmentStore.getVisible();
    List<NamedItem> formulaItems = Injector.component().getVolumeFormulas().listFormulas(context);
    List<NamedItem> detectors = DetectorRepository.getDetectors(context);
    List<Section> diameterCullings = Injector.component().cullStore().visibleCulls();
    List<Batch> diameterProfiles = diameterProfileRepository.getProfiles();
    // Only a non-empty cull list lets setAdvancedRowsVisible show the cull row.
    diameterCullEnabled = diameterCullings.size() > 0;
    storages = StorageRepository.getInstance(context).getVisibleItems();
    // Order matters here: the selected position is stored as the group id and restored with
    // setSelection(groupId).
    String[] groups = {getResources().getString(R.string.inventory),
        getResources().getString(R.string.incoming),
        getResources().getString(R.string.outgoing),
        getResources().getString(R.string.uncategorized)};

    // When the form is filled from the Measurement, the values it already holds must be selectable
    // even if they are hidden or unknown. Unknown ids get a placeholder item built from a
    // formatted label; hidden items are appended as they are.
    if (!saveWithoutMeasuring) {
      Integer currTimberTypeId = m.piles[0].getTimberTypeId();
      TimberQuality currTimberType = woodTypes.findById(currTimberTypeId);
      if (currTimberType == null) {
        String typeName = TimberQuality.formatLabel(context, currTimberTypeId);
        currTimberType = new TimberQuality(currTimberTypeId, typeName);
        timberTypes.add(currTimberType);
      } else if (currTimberType.isHidden()) {
        timberTypes.add(currTimberType);
      }
      Integer currTimberQualityId = m.piles[0].getTimberQualityId();

      // A null quality id means none was chosen, so nothing is added.
      if (currTimberQualityId != null) {
        TimberType currTimberQuality = woodQualities.findById(currTimberQualityId);
        if (currTimberQuality == null) {
          String qualityName = TimberType.formatLabel(context, currTimberQualityId);
          currTimberQuality = new TimberType(currTimberQualityId, qualityName);
          timberQualities.add(currTimberQuality);
        } else if (currTimberQuality.isHidden()) {
          timberQualities.add(currTimberQuality);
        }
      }

      Integer currAssortmentId = m.piles[0].getAssortmentId();
      if (currAssortmentId != null) {
        Species currAssortment = assortmentStore.findById(currAssortmentId);
        if (currAssortment == null) {
          String assortmentName = assortmentStore.nameFor(currAssortmentId);
          currAssortment = new Species(currAssortmentId, assortmentName);
          assortments.add(currAssortment);
        } else if (currAssortment.isHidden()) {
          assortments.add(currAssortment);
        }
      }

      Integer currStorageId = m.getStorageId();
      if (currStorageId != null) {
        Storage currentStorage = StorageRepository.getInstance(context).findById(currStorageId);
        // Unlike the other lists, an unknown storage id gets no placeholder; only an existing
        // storage that is not already in the list is added.
        if (currentStorage != null && !storages.contains(currentStorage)) {
          storages.add(currentStorage);
        }
      }
    }
    refTypeAdapter = new ItemAdapter<>(context, false, refTypeItems);
    timberTypeAdapter = new ItemAdapter<>(context, false, timberTypes);
    timberQualityAdapter = new ItemAdapter<>(context, true, timberQualities);
    assortmentAdapter = new ItemAdapter<>(context, true, assortments);
    storageAdapter = new ItemAdapter<>(context, true, storages);
    // Label for the storage spinner's default entry, the same text the search dialog uses for its
    // default.
    storageAdapter.setPromptText(getString(R.string.default_storage));
    detectorAdapter = new ItemAdapter<>(context, false, detectors);
    volumeFormulaAdapter = new ItemAdapter<>(context, false, formulaItems);
    diameterCullAdapter = new ItemAdapter<>(context, true, diameterCullings);
    diameterProfileAdapter = new ItemAdapter<>(context, true, diameterProfiles);

    // Groups use a plain ArrayAdapter, so the group is handled by position rather than by stored
    // id.
    ArrayAdapter<String> group = new ArrayAdapter<>(context, R.layout.widget_spinner_item_default,
        groups);
    group.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);

    // bind adapters to views
    refTypeSpinner.setAdapter(refTypeAdapter);
    timberTypeSpinner.setAdapter(timberTypeAdapter);
    detector.setAdapter(detectorAdapter);
    volumeFormulaSpinner.setAdapter(volumeFormulaAdapter);
    storageSpinner.setAdapter(storageAdapter);
    groupSpinner.setAdapter(group);
    timberQualitySpinner.setAdapter(timberQualityAdapter);
    diameterProfileSpinner.setAdapter(diameterProfileAdapter);
    assortmentSpinner.setAdapter(assortmentAdapter);
    diameterCullSpinner.setAdapter(diameterCullAdapter);
  }

  /**
   * lastAssortmentId becomes -1 before position 0 is selected, so AssortmentListener returns at
   * its first check for an entry with id -1. Timber type, quality and log length are left as they
   * are.
   */
  private void clearAssortment() {
    lastAssortmentId = -1;
    assortmentSpinner.setSelection(0);
    selectedAssortment = null;
  }

  /**
   * Clears the assortment and shows a popup at the anchor for 3200 ms; the popup is kept in tpop
   * for onPause.
   */
  private void resetAssortmentWithHint(View anchor) {
    clearAssortment();
    String messageText = context.getString(R.string.assortment_reset);
    tpop = PopupHelper.createPopup(context, messageText);
    PopupHelper.showTimed(tpop, anchor, 3200);
  }

  /**
   * A timber type chosen by hand conflicts with an assortment that fixes one through getMinimum,
   * so that assortment is reset and a hint is shown.
   */
  class TimberTypeListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // Example: an assortment with getMinimum 5 sets lastTimberTypeId to 5 and selects type 5;
      // the resulting event has id 5 and stops here.
      if (id == lastTimberTypeId) return;
      Species as = selectedAssortment;
      if (as != null) {
        if (as.getMinimum() != null) {
          resetAssortmentWithHint(view);
        }
      }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
  }

  /**
   * Works like TimberTypeListener for assortments that set a quality through getMaximum, but it
   * clears the assortment without a popup.
   */
  class TimberQualityListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if (id == lastTimberQualityId) return;
      Species as = selectedAssortment;
      if (as != null) {
        if (as.getMaximum() != null) {
          clearAssortment();
        }
      }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
  }

  /**
   * Applies the chosen assortment: its minimum, maximum and ratio become the timber type id, the
   * timber quality id and the log length, and the diameter profile is cleared.
   */
  class AssortmentListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if (id == lastAssortmentId) return;
      // Moving focus to the scroll view first leaves the log length fields unfocused, so the
      // setValue below does not trigger LogLengthWatcher.
      scroll.requestFocus();
      ViewUtils.hideKeyboard(getActivity());
      if (id != -1) { // do nothing if <NOT SELECTED> is selected
        Species selected = (Species) assortmentSpinner.getSelectedItem();
        selectedAssortment = selected;
        if (selected.getMinimum() != null) {
          // Recorded before setSelection so that the type listener recognises the resulting event
          // as this selection.
          lastTimberTypeId = selected.getMinimum();
          int minPos = timberTypeAdapter.getPositionForId(selected.getMinimum());
          timberTypeSpinner.setSelection(minPos);
        }
        if (selected.getMaximum() != null) {
          lastTimberQualityId = selected.getMaximum();
          int maxPos = timberQualityAdapter.getPositionForId(selected.getMaximum());
          timberQualitySpinner.setSelection(maxPos);
        }
        if (selected.getRatio() != null) {
          logLength.setValue(selected.getRatio().floatValue());
        }
        // Position 0 clears the diameter profile, so an assortment and a profile are not kept
        // together.
        diameterProfileSpinner.setSelection(0);
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  }

  /**
   * Only the custom field widgets are restored from the bundle; onInflated uses this instead of
   * the fill methods when the fragment is recreated.
   */
  private void restoreFieldState(Bundle args) {
    if (customFields != null)
      for (FieldWidget customField : customFields) {
        customField.restoreState(args);
      }
  }

  /**
   * The cull, profile and weight rows also depend on their feature flags: hiding applies to them
   * every time, but showing needs the flag. For example, with no visible culls the cull row stays
   * hidden even when visible is true.
   */
  private void setAdvancedRowsVisible(boolean visible) {
    int vis = visible ? View.VISIBLE : View.GONE;
    int diamVis = (diameterCullEnabled && visible) ? View.VISIBLE : View.GONE;
    int diameterProfileVis = (diameterProfileEnabled && visible) ? View.VISIBLE : View.GONE;
    int weightVis = (weightEnabled && visible) ? View.VISIBLE : View.GONE;
    rootView.findViewById(R.id.tr_filename).setVisibility(vis);
    rootView.findViewById(R.id.tr_storage).setVisibility(vis);
    rootView.findViewById(R.id.tr_group).setVisibility(vis);
    rootView.findViewById(R.id.tr_timber_quality).setVisibility(vis);
    rootView.findViewById(R.id.tr_diameter_profile).setVisibility(diameterProfileVis);
    rootView.findViewById(R.id.tr_assortment).setVisibility(vis);
    rootView.findViewById(R.id.tr_diameter_cull).setVisibility(diamVis);
    rootView.findViewById(R.id.tr_weight).setVisibility(weightVis);
    rootView.findViewById(R.id.tr_shipment_number).setVisibility(vis);
    rootView.findViewById(R.id.tr_comment).setVisibility(vis);
  }

  private void updateAdvancedVisibility() {
    // At fill time the checkbox listener is not attached yet, so the rows are shown or hidden
    // directly on the next line as well.
    showAdvref.setChecked(advancedSettings);
    setAdvancedRowsVisible(advancedSettings);
  }

  /**
   * Copies the Measurement and its pile into the widgets; onInflated uses this on a fresh view
   * when not saveWithoutMeasuring. Null values leave their fields unset, except formula and
   * detector, which fall back to the saved preferences.
   */
  private void fillFromMeasurement() {
    updateAdvancedVisibility();
    int refTypePos = refTypeAdapter.getPositionForBoxedId(m.getRefType());
    refTypeSpinner.setSelection(refTypePos);
    // The rows are driven by the id read back from the spinner, so they match what is actually
    // selected.
    updateRefRows((int) refTypeSpinner.getSelectedItemId());
    if (m.getReferenceSize() != null) refSizeInput.setValue(m.getReferenceSize());
    if (m.getQrSizeReal() != null) {
      // The QR size is stored in base units and shown in the user's girth unit with up to two
      // decimals.
      qrSizeEt.setText(nf.formatValue(m.getQrSizeReal(), Girth.INSTANCE, "0.##"));
    }

    ViewUtils.setSpinnerSelection(timberTypeSpinner, pile.getTimberTypeId());
    if (pile.getLogLength() != null)
      logLength.setValue(pile.getLogLength());

    // Falls back to the last saved formula, or 0 when none was saved.
    int defaultFormulaId = m.getFormula() == null
        ? PreferencesProvider.getPreferences(context).getInt("volumeFormula", 0)
        : m.getFormula();
    ViewUtils.setSpinnerSelection(volumeFormulaSpinner, defaultFormulaId);
    // The taper field is filled only for formulas that report isExperimental, the same test
    // VolumeFormulaListener uses to show the taper row.
    if (BaseInjector.component().getVolumeFormulas().get(defaultFormulaId).isExperimental())
      if (m.getTaper() != null) {
        taperEt.setText(nf.formatValue(m.getTaper(), Slope.INSTANCE, "0.00"));
      }
    int detectorId = m.getDetectorId() == null
        ? PreferencesProvider.getPreferences(context).getInt("detector", 0)
        : m.getDetectorId();
    ViewUtils.setSpinnerSelection(detector, detectorId);

    fileNameEditText.setText(m.getPictureName());
    ViewUtils.setSpinnerSelection(storageSpinner, m.getStorageId());
    int groupId = m.getGroupId();
    // The group id is used directly as the spinner position.
    groupSpinner.setSelection(groupId);
    ViewUtils.setSpinnerSelection(timberQualitySpinner, pile.getTimberQualityId());
    Integer diameterProfileId = m.getDiameterProfileId();
    if (diameterProfileId != null)
      ViewUtils.setSpinnerSelection(diameterProfileSpinner, diameterProfileId);
    ViewUtils.setSpinnerSelection(assortmentSpinner, pile.getAssortmentId());
    ViewUtils.setSpinnerSelection(diameterCullSpinner, m.getDiameterCull());
    if (m.getShipmentNumber() != null)
      shipmentNumberEditText.setText(m.getShipmentNumber());
    if (m.getWeight() != null)
      weightInput.setValue(m.getWeight());
    if (m.getComment() != null)
      commentEditText.setText(m.getComment());
  }

  /** Load all measurement settings */
  private void fillFromPreferences(String fn) {
    updateAdvancedVisibility();

    SharedPreferences shPref = PreferencesProvider.getPreferences(context);
    // Local flag set when the unit system kind is 65536, independent of the imperialUnits field;
    // it only picks the defaults below.
    final boolean imperialUnits = nf.getUnitSystemKind() == 65536;
    int lastUsedRefType = shPref.getInt("last_used_ref_type", 0);
    int refTypePos = refTypeAdapter.getPositionForBoxedId(lastUsedRefType);
    refTypeSpinner.setSelection(refTypePos);
    updateRefRows((int) refTypeSpinner.getSelectedItemId());

    // Defaults when nothing is saved: reference size 1 or 1.22, QR size 0.1 or 0.1016, and log
    // length 3 or 3.05, depending on that local flag.
    double lastUsedRefSize = shPref.getFloat("lastUsedRefSize", imperialUnits ? 1 : 1.22f);
    refSizeInput.setValue(lastUsedRefSize);
    qrSizeEt.setText(nf.formatValue(shPref.getFloat("last_used_qr_size", imperialUnits ? 0.1f : 0.1016f), Girth.INSTANCE, "0.##"));
    int defaultTimberType = -1;
    ViewUtils.setSpinnerSelection(timberTypeSpinner, shPref.getInt("timberType", defaultTimberType));
    double lastUsedLogLength = shPref.getFloat("lastUsedLogLength", imperialUnits ? 3 : 3.05f);
    logLength.setValue(lastUsedLogLength);
    ViewUtils.setSpinnerSelection(volumeFormulaSpinner, shPref.getInt("volumeFormula", 0));
    // The taper defaults to 1.25 and is rounded to two places before formatting.
    double taper = GeometryUtils.roundToPlaces(shPref.getFloat("taper", 1.25f), 2);
    taperEt.setText(nf.formatValue(taper, Slope.INSTANCE, "0.00"));
    ViewUtils.setSpinnerSelection(detector, shPref.getInt("detector", 0));

    // The file name comes from the caller, which passes the Measurement's picture name, not from
    // preferences.
    fileNameEditText.setText(fn);
    int storageId = shPref.getInt("storage", -1);
    ViewUtils.setSpinnerSelection(storageSpinner, storageId);
    shipmentNumberEditText.setText(shPref.getString("shipmentNumber", ""));
    // Weight is filled only when a value was saved, so the 1000 default is never shown on its own.
    if (shPref.contains("weight"))
      weightInput.setValue(shPref.getFloat("weight", 1000));
    // The default group 3 is the uncategorized position.
    int groupId = shPref.getInt("group", 3);
    groupSpinner.setSelection(groupId);
    int timberQualityId = shPref.getInt("timberQuality", -1);
    ViewUtils.setSpinnerSelection(timberQualitySpinner, timberQualityId);
    int diameterProfileId = shPref.getInt("diam_prof_value", -1);
    ViewUtils.setSpinnerSelection(diameterProfileSpinner, diameterProfileId);
    int assortmentId = shPref.getInt("assortment", -1);
    ViewUtils.setSpinnerSelection(assortmentSpinner, assortmentId);
    int diameterCullValue = shPref.getInt("diameterCull", -1);
    ViewUtils.setSpinnerSelection(diameterCullSpinner, diameterCullValue);
  }

  /**
   * Opens a searchable dialog over the same storages list as the spinner and mirrors the choice
   * back into the spinner.
   */
  class StorageSearchClickListener implements View.OnClickListener {
    private void applyStorage(Storage selectedStorage) {
      // A null selection means the default entry at position 0.
      int position = 0; // <default>
      if (selectedStorage != null) {
        position = storageAdapter.getPositionForId(selectedStorage.getId());
      }
      storageSpinner.setSelection(position);
    }

    @Override
    public void onClick(View v) {
      if (storageSearchDialog == null) {
        storageSearchDialog = SearchableListDialog.newInstance(storages, true, getString(R.string.default_storage));
        storageSearchDialog.setTitle(getString(R.string.storage));
        storageSearchDialog.setSelectionListener(this::applyStorage);
      }
      // isAdded keeps the same dialog instance from being shown a second time while it is already
      // attached.
      if (!storageSearchDialog.isAdded()) {
        storageSearchDialog.show(getFragmentManager(), "storage_search");
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = getActivity();
    // The fragment must be hosted by a SuperSettingsActivity; the same activity also serves as the
    // Context.
    settingsActivity = (SuperSettingsActivity) getActivity();
    initMeasurementMode();

    Bundle args = getArguments();
    // The arguments must carry a serialized Measurement under "measurement".
    this.m = (Measurement) args.getSerializable("measurement");
    // Without piles, a fresh Pile is edited; getSettings later installs it as the only pile.
    if (m.piles == null) {
      pile = new Pile();
    } else {
      pile = m.piles[0];
    }
    MeasureMode measIntention = (MeasureMode) args.getSerializable("measure_intention");
    boolean captureDevMode = args.getBoolean("settings_on_start_of_measurement", false);
    // Example: MEASURE_AFTER_CAPTURE with settings_on_start_of_measurement true counts as saving
    // without measuring; with that flag false it does not.
    saveWithoutMeasuring = measIntention == MeasureMode.SAVE_WITHOUT_MEASURING
            || (measIntention == MeasureMode.MEASURE_AFTER_CAPTURE && captureDevMode);
    editingExisting = measIntention == MeasureMode.EDIT_EXISTING;

    SharedPreferences settings = PreferencesProvider.getPreferences(context);
    advancedFieldsAvailable = FeatureRegistry.INSTANCE.isFeatureEnabled(ToolFeature.SETTINGS_ADVANCED_FIELDS);
    // The saved advanced state is honoured only when the advanced-fields feature is on.
    advancedSettings = advancedFieldsAvailable && settings.getBoolean("advancedSettings", false);
    diameterProfileEnabled = FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.DIAMETER_PROFILE);
    weightEnabled = FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.WEIGHT_FIELD);
    // Same filter as in populateSpinners, used here only to learn whether type 2 is offered.
    List<Integer> availableRefTypes = RefTypeHelper.filterRefTypes(context, m.getRefType(), editingExisting, allowedRefTypes);
    refTypeEnabled = availableRefTypes.contains(2);

    minimumDiameterDetection = FeatureRegistry.INSTANCE.isFeatureEnabled(CoreFeature.MINIMUM_DIAMETER_DETECTION);
    detectorEnabled = minimumDiameterDetection && (saveWithoutMeasuring || captureDevMode);
    imperialUnits = DeviceUtils.isPhone(context);

    if (!saveWithoutMeasuring && !refTypeEnabled) {
      if (EqualityUtil.areEqual(m.getRefType(), 2)) {
        // no QR code features allowed, reset to default
        m.setRefType(0);
      }
    }

    // Computed only for a Measurement that carries a reference size. Example: 1.0 with kind 131072
    // gives true, while 1.22 gives false.
    if (!saveWithoutMeasuring && m.getReferenceSize() != null) {
      boolean isImperial = Injector.component().measurementFormatter().getUnitSystemKind() == 131072;
      double refSize = m.getReferenceSize();
      refSizeInRange = refSize >= 0.99f &&
              refSize <= 1.21f &&
              isImperial;
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Closes the assortment-reset popup if it is still showing, so it does not stay up after the
    // fragment pauses.
    if (tpop != null && tpop.isShowing())
      tpop.dismiss();
  }

  /**
   * Returns the trimmed name, or null after putting an error on the field. Checks run in order and
   * stop at the first failure: unchanged name, empty, 120 characters or more, illegal characters,
   * then an existing file parentPath + name + '.' + extension in the directory for the selected
   * group and storage.
   */
  private String validateFilename() {
    Storage selectedStorage = (Storage) storageSpinner.getSelectedItem();
    String parentPath = PictureFiles.getMeasurementDir(context, groupPosition(),
                              selectedStorage);
    boolean hasErrors = false;
    String name = fileNameEditText.getText().toString().trim();
    if (name.equals(m.getPictureName())) {
      // an unchanged name is accepted without further checks
    } else if (name.length() == 0) {
      fileNameEditText.setError(context.getString(R.string.empty_filename_error));
      hasErrors = true;
    } else if (name.length() >= 120) {
      fileNameEditText.setError(getString(R.string.name_too_long));
      hasErrors = true;
    } else if (FileUtils.containsIllegalChar(name)) {
      fileNameEditText.setError(context.getString(R.string.illegal_characters_in_name));
      hasErrors = true;
    } else if (parentPath != null) {
      File f = new File(parentPath + name + '.' + m.getExtension());
      if (f.exists()) {
        fileNameEditText.setError(context.getString(R.string.file_exists));
        hasErrors = true;
      }
    }
    if (hasErrors) return null; else return name;
  }

  /**
   * Shows a message and returns false when the formula does not support the given type id, or, for
   * formula 11, when the log length in meters lies outside 8 to 30 feet.
   */
  private boolean validateFormula(double currentLogLength, int formulaId, int assortmentId) {
    if (!Injector.component().getVolumeFormulas().get(formulaId).supportsTimberType(assortmentId)) {
      PopupHelper.createMessage(context, R.string.invalid_formula_and_tree_species_combination, true).show();
      return false;
    }
    if (formulaId == 11) {
      double japaneseMin = 8;
      double japaneseMax = 30;
      // With 1 ft = 0.3048 m, min is 2.4384 m and max is 9.144 m; a 3.05 m log passes and a 2 m
      // log fails.
      double min = Conversions.convertValue(japaneseMin, LengthUnit.Foot.INSTANCE, LengthUnit.Meter.INSTANCE);
      double max = Conversions.convertValue(japaneseMax, LengthUnit.Foot.INSTANCE, LengthUnit.Meter.INSTANCE);
      if (currentLogLength > max || currentLogLength < min) {
        // The limits are formatted with the Circumference field's unit pattern.
        String msg = getString(R.string.invalid_formula_and_log_length,
          nf.formatWithUnitPattern(min, Circumference.INSTANCE, "0.00"),
          nf.formatWithUnitPattern(max, Circumference.INSTANCE, "0.00"));
        PopupHelper.createMessage(context, msg, true).show();
        return false;
      }
    }
    return true;
  }

  /**
   * Passes the detector choice to the native detector at once: the "detection_id" argument holds
   * the handle given to LogDetector.getInstance, and item id 1 turns narrow detection on while any
   * other id turns it off.
   */
  private class DetectionToggleListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if(minimumDiameterDetection && detectorEnabled) {
        Bundle args = getArguments();
        long detectorPointer = args.getLong("detection_id");
        LogDetector detector = LogDetector.getInstance(detectorPointer);
        boolean enabled = (id == 1);
        detector.setNarrowEnabled(enabled);
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
  }

  /**
   * Selecting a real cull clears the diameter profile; DiameterProfileListener does the reverse,
   * so choosing one clears the other.
   */
  private class DiameterCullListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if (id == lastDiameterProfileId)
        return;
      if (id == -1) return; // does nothing if <NOT SELECTED> is selected
      diameterProfileSpinner.setSelection(0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
  }

  /**
   * Selecting a real profile also clears the assortment, through clearAssortment, and the cull.
   */
  private class DiameterProfileListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      if (id == lastDiameterCullId)
        return;
      if (id == -1) return; // does nothing if <NOT SELECTED> is selected
      clearAssortment();
      diameterCullSpinner.setSelection(0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
  }

  /**
   * Shows the taper row only while the selected formula is experimental; getSettings uses the same
   * test to decide whether to read the taper.
   */
  private class VolumeFormulaListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      boolean usesTaper = BaseInjector.component().getVolumeFormulas().get((int) id).isExperimental();
      rootView.findViewById(R.id.tr_taper).setVisibility(usesTaper ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
  }

  /**
   * The save button hands control to the activity.
   */
  class SaveClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      settingsActivity.onSaveClicked();
    }
  }

  /**
   * Checks every input first, collecting errors so that each invalid field is flagged in one pass,
   * and returns null if any check or the formula check fails. Otherwise it writes the form into
   * the Measurement and its pile, saves the choices to preferences as defaults for
   * fillFromPreferences, and returns the same Measurement.
   */
  @Override
  public Measurement getSettings() {
    boolean hasErrors = false;
    // The item id, not the position, is the reference type.
    int refType = (int) refTypeSpinner.getSelectedItemId();
    boolean isScale = refType == 0;
    boolean isQr = refType == 2;
    Double refSize = null;
    if (isScale) {
      refSize = refSizeInput.getValue();
      if (refSize == null) {
        refSizeInput.focus();
        hasErrors = true;
      }
    }

    Double qrSize = null;
    if (isQr) {
      String qrSizeText = qrSizeEt.getText().toString().trim();
      // A comma decimal separator is accepted by turning it into a dot before parsing, and the
      // value is then converted from the displayed girth unit to base units; for example "4,0"
      // parses as 4.0.
      qrSizeText = qrSizeText.replace(",", ".");
      if (qrSizeText.isEmpty()) {
        qrSizeEt.setError(context.getString(R.string.cannot_be_blank));
        hasErrors = true;
      } else {
        try {
          double userVal = Double.parseDouble(qrSizeText);
          qrSize = nf.toBaseUnit(userVal, Girth.INSTANCE);
        } catch (Exception e) {
          // An unparsable number counts as an error without a field message.
          hasErrors = true;
        }
      }
    }

    Double logLengthValue = logLength.getValue();
    if (logLengthValue == null) {
      logLength.focus();
      hasErrors = true;
    }
    Double weightValue = null;
    if (weightEnabled) {
      // Weight is read only when the weight feature is on; otherwise weightValue stays null and is
      // saved as null.
      NumberField.ParseResult weightParseResult = weightInput.parseInput();
      if (weightParseResult.valid) {
        weightValue = weightParseResult.value;
      } else {
        weightInput.focus();
        hasErrors = true;
      }
    }

    int volumeFormulaId = (int) volumeFormulaSpinner.getSelectedItemId();
    boolean usesTaper = BaseInjector.component().getVolumeFormulas().get(volumeFormulaId).isExperimental();
    if (usesTaper) {
      String taperText = taperEt.getText().toString().trim();
      // Accepts digits with at most one dot and at least one final digit: "1.25", ".5" and "3"
      // match, while "", "1." and "1,25" do not.
      boolean taperValid = taperText.matches("\\d*\\.?\\d+");
      if (!taperValid) {
        taperEt.setError(getString(R.string.invalid_value));
        hasErrors = true;
      } else if (!taperEt.getText().toString().isEmpty()) {
        double taperReal = Double.parseDouble(taperText);
        double taperBase = nf.toBaseUnit(taperReal, Slope.INSTANCE);
        // The taper is converted to base units and written to the Measurement here, before the
        // overall error check.
        m.setTaper(taperBase);
      } else {
        taperEt.setError(getString(R.string.empty_filename_error));
        hasErrors = true;
      }
    } else {
      // Formulas that do not use taper clear any stored taper.
      m.setTaper(null);
    }

    int detectorId = (int) detector.getSelectedItemId();

    // custom values
    List<CustomFieldEntry> customFieldEntries = new ArrayList<>();
    if (customFields != null) {
      for (FieldWidget field : customFields) {
        // A null entry from a widget marks the form as invalid.
        CustomFieldEntry cfv = field.getValue();
        if (cfv != null)
          customFieldEntries.add(cfv);
        else
          hasErrors = true;
      }
    }

    String filename = validateFilename();
    if (filename == null) {
      hasErrors = true;
    }

    // Every check above runs before this return, so all failing fields show their errors at once.
    if (hasErrors) {
      ViewUtils.hideKeyboard(settingsActivity);
      return null;
    }

    // The type id passed to validateFormula comes from the timber type spinner.
    int assortmentId = (int) timberTypeSpinner.getSelectedItemId();
    boolean validFormula = validateFormula(logLengthValue, volumeFormulaId, assortmentId);
    if (!validFormula) return null;

    // Null when nothing is selected; the same value goes to the Measurement and to the pile.
    Integer timberTypeId = ViewUtils.getSelectedItemIdOrNull(timberTypeSpinner);
    String shipment = shipmentNumberEditText.getText().toString().trim();
    if (shipment.isEmpty()) shipment = null;
    String comment = commentEditText.getText().toString().trim();
    if (comment.isEmpty()) comment = null;

    // This form always sets the type to 1.
    m.setType(1);
    m.setRefType(refType);
    m.setReferenceSize(refSize);
    m.setQrSizeReal(qrSize);
    m.setTimberTypeId(timberTypeId);
    m.setFormula(volumeFormulaId);
    // An existing measurement keeps its detector id; a new one stores the chosen detector only
    // when the detection feature is on, and 0 otherwise.
    if (!editingExisting){
      if (minimumDiameterDetection) {
        m.setDetectorId(detectorId);
      } else {
        m.setDetectorId(0);
      }
    }
    m.setPictureName(filename);
    m.setStorageId(ViewUtils.getSelectedItemIdOrNull(storageSpinner));
    m.setGroupId(groupPosition());
    // With formula 11 the cull selection is not written, so the Measurement keeps its previous
    // cull value.
    if (m.getFormula() != 11) {
      m.setDiameterCull(ViewUtils.getSelectedItemIdOrNull(diameterCullSpinner));
    }
    m.setWeight(weightValue);
    m.setShipmentNumber(shipment);
    m.setComment(comment);
    m.setDiameterProfileId(ViewUtils.getSelectedItemIdOrNull(diameterProfileSpinner));
    m.setCustomFieldEntries(customFieldEntries);

//    pile data
    pile.setTimberTypeId(timberTypeId);
    pile.setLogLength(logLengthValue);
    pile.setTimberQualityId(ViewUtils.getSelectedItemIdOrNull(timberQualitySpinner));
    Integer assortment = ViewUtils.getSelectedItemIdOrNull(assortmentSpinner);
    pile.setAssortmentId(assortment);
    // The Measurement ends up with exactly one pile, the one edited here.
    m.piles = new Pile[] { pile };
    // The weight coefficient is taken from the scale of the listed assortment whose id matches;
    // with no assortment it is cleared, and with no match in the list it is left unchanged.
    if (assortment != null) {
      for (Species as : assortments) {
        if (as.getId() == assortment) {
          m.setWeightCoef(as.getScale());
        }
      }
    } else {
      m.setWeightCoef(null);
    }

//  save changes
    SharedPreferences.Editor editor = PreferencesProvider.getPreferences(context).edit();
    editor.putInt("last_used_ref_type", m.getRefType());
    if (isScale) editor.putFloat("lastUsedRefSize", m.getReferenceSize().floatValue());
    if (isQr)   editor.putFloat("last_used_qr_size", m.getQrSizeReal().floatValue());
    editor.putInt("timberType", m.getTimberTypeId());
    editor.putFloat("lastUsedLogLength", pile.getLogLength().floatValue());
    editor.putInt("volumeFormula", m.getFormula());
    if (usesTaper) {
      editor.putFloat("taper", m.getTaper().floatValue());
    }
    if (m.getDetectorId() != null) editor.putInt("detector", m.getDetectorId());
    editor.putBoolean("advancedSettings", advancedSettings);
    // Nullable ids are written through the IntListPrefsKt helpers rather than putInt.
    IntListPrefsKt.putIntOrRemove(editor, "storage", m.getStorageId());
    editor.putInt("group", m.getGroupId());
    IntListPrefsKt.putIntOrRemove(editor, "timberQuality", pile.getTimberQualityId());
    IntListPrefsKt.putIntOrRemove(editor, "assortment", pile.getAssortmentId());
    IntListPrefsKt.putIntOrRemove(editor, "diam_prof_value", m.getDiameterProfileId());
    IntListPrefsKt.putIntOrRemove(editor, "diameterCull", m.getDiameterCull());
    IntListPrefsKt.putDoubleOrRemove(editor, "weight", m.getWeight());
    editor.putString("shipmentNumber", m.getShipmentNumber());
    if (customFields != null) {
      for (FieldWidget field : customFields) {
        field.saveTo(editor);
      }
    }
    // apply writes in the background; the Measurement is returned without waiting for it.
    editor.apply();

    return m;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only the custom field widgets save their state here; restoreFieldState reads it back in
    // onInflated.
    if (customFields != null) {
      for (FieldWidget customField : customFields) {
        customField.saveState(outState);
      }
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * Inserts a full-width hint above everything else in the settings table: the row goes at index 0
   * of the TableLayout that contains the assortment row, and the text view spans 5 columns.
   */
  public void addHintRow(String text) {
    TextView hint = (TextView) LayoutInflater.from(context).inflate(R.layout.widget_tutorial_hint, null);
    hint.setText(text);
    TableRow.LayoutParams params = new TableRow.LayoutParams();
    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    params.span = 5;
    hint.setLayoutParams(params);
    TableRow topRow = new TableRow(context);
    topRow.addView(hint);
    ((TableLayout) assortmentRow.getParent()).addView(topRow, 0);
  }

  @Override
  protected void onInflated(View contentView, Bundle savedInstanceState) {
    // A fragment without an activity has nothing to set up, so the work stops here.
    if (getActivity() == null) return;
    rootView = contentView;
    scroll = contentView.findViewById(R.id.scroll);
    refTypeSpinner = contentView.findViewById(R.id.spn_ref_type);
    refSizeEt1 = contentView.findViewById(R.id.ed_ref_size1);
    refSizeEt2 = contentView.findViewById(R.id.ed_ref_size2);
    qrSizeEt = contentView.findViewById(R.id.ed_qr_size);
    timberTypeSpinner = contentView.findViewById(R.id.spn_timber_type);
    logLengthEt1 = contentView.findViewById(R.id.ed_log_length1);
    logLengthEt2 = contentView.findViewById(R.id.ed_log_length2);
    volumeFormulaSpinner = contentView.findViewById(R.id.spn_volume_formula);
    detector = contentView.findViewById(R.id.spn_detector);
    timberQualitySpinner = contentView.findViewById(R.id.spn_timber_quality);
    assortmentRow = contentView.findViewById(R.id.tr_assortment);
    diameterProfileSpinner = contentView.findViewById(R.id.spn_diameter_profile);
    assortmentSpinner = contentView.findViewById(R.id.spn_assortment);
    showAdvref = contentView.findViewById(R.id.cb_show_advanced);
    fileNameEditText = contentView.findViewById(R.id.ed_filename);
    storageSpinner = contentView.findViewById(R.id.spn_storage);
    shipmentNumberEditText = contentView.findViewById(R.id.ed_shipment_number);
    weightEditText = contentView.findViewById(R.id.ed_weight);
    TextView weightUnit = contentView.findViewById(R.id.text_weight_unit);
    groupSpinner = contentView.findViewById(R.id.spn_group);
    refSizeRow = contentView.findViewById(R.id.tr_ref_size);
    qrSizeRow = contentView.findViewById(R.id.tr_qr_size);
    diameterCullSpinner = contentView.findViewById(R.id.spn_diameter_cull);
    commentEditText = contentView.findViewById(R.id.ed_comment);
    taperEt = contentView.findViewById(R.id.ed_taper);
    View advancedLabel = contentView.findViewById(R.id.text_show_advanced);
    TextView refSizeLabel = contentView.findViewById(R.id.text_ref_size);
    TextView refSizeUnit = contentView.findViewById(R.id.text_ref_size_unit1);
    TextView refSizeUnit2 = contentView.findViewById(R.id.text_ref_size_unit2);
    TextView qrSizeLabel = contentView.findViewById(R.id.text_qr_size);
    TextView qrSizeUnit = contentView.findViewById(R.id.text_qr_size_unit);
    TextView logLengthLabel = contentView.findViewById(R.id.text_log_length);
    TextView logLengthUnit1 = contentView.findViewById(R.id.text_log_length_unit1);
    TextView logLengthUnit2 = contentView.findViewById(R.id.text_log_length_unit2);
    TextView taperUnit = contentView.findViewById(R.id.text_taper_units);
    View saveSettingsButton = contentView.findViewById(R.id.btn_save);
    View storageSearchButton = contentView.findViewById(R.id.imgbtn_search);
    TableLayout tableLayout = contentView.findViewById(R.id.tl_settings);


    // custom fields
    ee.almemex.util.ProfileRepository pr = Injector.component().profileRepository();
    // Custom field widgets are built from the loader's fields and appended to the settings table
    // before the spinners are filled.
    AssortmentLoader al = new AssortmentLoader(context, pr);
    List<CustomField> customValues = al.load();
    customFields = FieldWidgetsKt.createFieldWidgets(context, customValues);
    for (FieldWidget cf : customFields) {
      cf.addView2(tableLayout);
    }

    // Feature-dependent rows are hidden here; setAdvancedRowsVisible and updateRefRows change some
    // of these rows again during the fill.
    contentView.findViewById(R.id.tr_ref_type)
      .setVisibility(refTypeEnabled ? View.VISIBLE : View.GONE);
    contentView.findViewById(R.id.tr_qr_size)
      .setVisibility(refTypeEnabled ? View.VISIBLE : View.GONE);
    contentView.findViewById(R.id.tr_detector)
      .setVisibility(minimumDiameterDetection ? View.VISIBLE : View.GONE);
    contentView.findViewById(R.id.tr_advanced)
      .setVisibility(advancedFieldsAvailable ? View.VISIBLE : View.GONE);
    contentView.findViewById(R.id.tr_weight).setVisibility(weightEnabled ? View.VISIBLE : View.GONE);
    contentView.findViewById(R.id.tr_diameter_profile).setVisibility(diameterProfileEnabled ? View.VISIBLE : View.GONE);

    // The detector row is shown whenever the feature is on, but the spinner can only be changed
    // when detectorEnabled.
    detector.setEnabled(detectorEnabled);
    if (imperialUnits) {
      refSizeEt1.setHint(R.string.reference_size);
      refSizeEt1.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
      refSizeEt2.setHint(R.string.reference_size);
      refSizeEt2.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
      qrSizeEt.setHint(getString(R.string.qr_size));
      logLengthEt1.setHint(R.string.log_length);
      logLengthEt1.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
      logLengthEt2.setHint(R.string.log_length);
      logLengthEt2.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
      fileNameEditText.setHint(R.string.file_name);
      shipmentNumberEditText.setHint(R.string.shipment_number);
      weightEditText.setHint(context.getString(R.string.weight) + " - " + context.getString(R.string.kg));
      weightEditText.setWidth(context.getResources().getDimensionPixelSize(R.dimen.mopts_edittext_width));
      commentEditText.setHint(R.string.comment);
    }
    // The input helpers must exist before the fill methods, which set their values.
    refSizeInput = new HeightValidator(context, refSizeEt1, refSizeUnit, refSizeEt2, refSizeUnit2, refSizeInRange);
    logLength = new LongRangeInput(context, logLengthEt1, logLengthUnit1, logLengthEt2, logLengthUnit2);
    weightInput = new NumberField(context, weightEditText, weightUnit, Injector.component().measurementFormatter().getUnitSystemKind());
    taperUnit.setText(nf.preferredUnitLabel(Slope.INSTANCE));
    qrSizeUnit.setText(nf.preferredUnitLabel(Girth.INSTANCE));

    ViewUtils.setupScrollFocus(settingsActivity, scroll);
    // Spinners need their adapters before the fill below selects items by id.
    populateSpinners();
    // On a fresh view the form is filled from preferences or from the Measurement, and the custom
    // fields get their values; after recreation only the custom field state is restored from the
    // bundle.
    boolean isFresh = (savedInstanceState == null);
    if (isFresh) {
      if (saveWithoutMeasuring)
        fillFromPreferences(m.getPictureName());  // ignore current Measurement settings
      else
        fillFromMeasurement();
      for (FieldWidget customField : customFields) {
        // Each widget receives the Measurement's value for its key together with the
        // saveWithoutMeasuring flag.
        customField.setValue(saveWithoutMeasuring, TypePredicatesKt.getCustomFieldValue(m, customField.getKey()));
      }
    } else {
      restoreFieldState(savedInstanceState);
    }

    // The help text includes the formatted diameter unit.
    String helpString = getString(R.string.pile_settings_reference_size_help,
        nf.formattedWithUnit(Diameter.INSTANCE));
    TooltipKt.setTooltipOnClick(context, refSizeLabel, helpString);
    TooltipKt.setTooltipResOnClick(context, qrSizeLabel, R.string.hint_qr_size);
    TooltipKt.setTooltipResOnClick(context, logLengthLabel, R.string.pile_settings_log_length_help);
    // Listeners are attached only after the initial fill, so the selections made by code above do
    // not run the cross-field rules directly.
    refTypeSpinner.setOnItemSelectedListener(new RefTypeListener());
    timberTypeSpinner.setOnItemSelectedListener(new TimberTypeListener());
    timberQualitySpinner.setOnItemSelectedListener(new TimberQualityListener());
    assortmentSpinner.setOnItemSelectedListener(new AssortmentListener());
    diameterCullSpinner.setOnItemSelectedListener(new DiameterCullListener());
    diameterProfileSpinner.setOnItemSelectedListener(new DiameterProfileListener());
    // Each log length field gets its own watcher instance with the same behaviour.
    logLengthEt1.addTextChangedListener(new LogLengthWatcher());
    logLengthEt2.addTextChangedListener(new LogLengthWatcher());
    volumeFormulaSpinner.setOnItemSelectedListener(new VolumeFormulaListener());
    detector.setOnItemSelectedListener(new DetectionToggleListener());
    showAdvref.setOnCheckedChangeListener(new AdvancedToggleListener());
    advancedLabel.setOnClickListener(new ShowAdvancedClickListener());
    saveSettingsButton.setOnClickListener(new SaveClickListener());
    storageSearchButton.setOnClickListener(new StorageSearchClickListener());
    // Only a DiameterTutorial or a ShortTutorial adds the hint about the options and the save
    // button.
    if (tutorialMode != null) {
      if (tutorialMode instanceof DiameterTutorial || tutorialMode instanceof ShortTutorial) {
        String hint = getString(R.string.measurement_options_desc) + "\n";
        hint += getString(R.string.measurement_options_press_save);
        addHintRow(hint);
      }
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_diameter_settings;
  }
}
