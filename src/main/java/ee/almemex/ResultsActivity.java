/*
 * Shows the current account's storages in one list and their measurements in another, and lets the
 * user filter, open, email and delete measurements. loadStorages and loadMeasurements build
 * CursorLoaders on the content provider; StorageLoadListener and MeasurementLoadListener turn the
 * rows into Storage and Measurement objects and hand them to StorageAdapter and PileAdapter.
 * Storage clicks, group tabs and the sort spinner change currentStorageId, currentGroup and
 * currentSort, then reload; onSaveInstanceState saves these three fields and onCreate restores
 * them before initLists runs its first loads. The isLaunching flag lets only one child screen
 * start until onActivityResult clears it. Deletion removes rows and picture files, then removes
 * hidden storages that are left empty.
 */
package ee.almemex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ee.almemex.db.MyContentProvider;
import ee.almemex.db.MeasurementDatabaseHelper;
import ee.almemex.dialogs.AboutDialog;
import ee.almemex.dialogs.MessageDialogs;
import ee.almemex.dialogs.WarningDialogs;
import ee.almemex.inject.Injector;
import ee.almemex.calc.measure.MeasureMode;
import ee.almemex.models.Measurement;
import ee.almemex.models.Storage;
import ee.almemex.models.TypePredicatesKt;
import ee.almemex.pilefields.PileAdapter;
import ee.almemex.repo.StorageRepository;
import ee.almemex.sync.SyncController;
import ee.almemex.overlay.Dialog2;
import ee.almemex.overlay.PopupHelper;
import ee.almemex.util.AppLog;
import ee.almemex.util.BugsnagReporter;
import ee.almemex.util.DeviceUtils;
import ee.almemex.util.FileUtils;
import ee.almemex.util.IntercomHelper;
import ee.almemex.util.MeasurementFiles;
import ee.almemex.util.MeasurementImages;
import ee.almemex.util.PictureFiles;
import ee.almemex.util.StoragePaths;
import ee.almemex.util.SyncPreconditions;
import ee.almemex.util.ViewUtils;
import ee.almemex.color.Field.Density;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ResultsActivity extends BaseActivity {
	/**
	 * Kept as a field so the inner listener classes can pass the activity to dialogs, intents and
	 * queries, where a bare "this" would be the listener.
	 */
	private Context context = this;
	/**
	 * Set by onActivate and onSelect just before they start a child activity, and cleared in
	 * onActivityResult whatever the request code; while it is true, further taps return false, so
	 * a quick double tap opens one screen only.
	 */
	private boolean isLaunching = false;
	/**
	 * -2 = all storages
	 * -1 = default storage
	 */
	private int currentStorageId = -2;
	/**
	 * Both colors are resolved once in onCreate and used by getView and StorageClickListener, so a
	 * row looks the same whichever of the two painted it.
	 */
	private int grayColor;
	private int selectedColor;
	/**
	 * When true, onSelectionChanged skips the selected-count and volume summary and updates only
	 * the buttons.
	 */
	private boolean isTablet;

	// data filters
	private int currentGroup = -1;
	/**
	 * Spinner position: 0 means latest first and 1 means alphabetical, matching the order of
	 * sortSelections in initLists and the branches in loadStorages.
	 */
	private int currentSort = 0;

	/**
	 * First created by initLists during onCreate, so onStart and onStop can use them without a
	 * null check.
	 */
	private CursorLoader storageLoader;
	private CursorLoader measurementLoader;

	private View selectAllButton;
	private TextView selectAllText;
	private View emailButton;
	private View deleteSelectedButton;
	private TextView selectedCountText;
	private View selectedCountLayout;
	private ListView storagesView;
	private StorageAdapter storageAdapter;
	private RecyclerView measurementsView;
	private PileAdapter measurementAdapter;
	private Spinner storageOrderSpinner;

	/**
	 * Request 0 comes from the measure screen started in onActivate, and request 1 from the pile
	 * view. A RESULT_OK from the measure screen starts the pile view with save_successful, while
	 * result codes 1 and 2 show the memory warning or the unreadable-image message. The highlight
	 * and isLaunching are cleared for every request, so the list takes taps again.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				final Intent intent = new Intent(context, PileViewActivity.class);
				// Copies whatever extras the measure screen returned into the pile view intent.
				intent.putExtras(data);
				intent.putExtra("save_successful", true);
				startActivityForResult(intent, 1);
			} else if (resultCode == 1) {
				WarningDialogs.showMemoryWarning(context);
			} else if (resultCode == 2) {
				PopupHelper.createMessage(context, R.string.image_could_not_be_read, true).show();
			}
		}
		measurementAdapter.clearSelectionHighlight();
		isLaunching = false;
	}

	/**
	 * The list always starts with two synthetic entries, id -2 for all storages and id -1 for the
	 * default storage, which are the same values currentStorageId uses. One Storage per cursor row
	 * follows them.
	 */
	private class StorageLoadListener implements Loader.OnLoadCompleteListener<Cursor> {
		@Override
		public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
			List<Storage> storages = new ArrayList<>();
			storages.add(new Storage(-2, getString(R.string.all), false));
			storages.add(new Storage(-1, getString(R.string.default_storage), false));
			while (cursor.moveToNext()) {
				final Storage storage = new Storage();
				// The indexes follow the order of MeasurementDatabaseHelper.STORAGE_COLUMNS. Index 6 is not
				// read, and columns 4 and 5 may be NULL.
				storage.setStorageId(cursor.getInt(0));
				storage.setName(cursor.getString(1));
				storage.setSerialNumber(cursor.getString(2));
				storage.setLocation(cursor.getString(3));
				if (!cursor.isNull(4)) {
					storage.setLength(cursor.getDouble(4));
				}
				if (!cursor.isNull(5)) {
					storage.setWidth(cursor.getDouble(5));
				}
				storage.setFillLevel(cursor.getDouble(7));
				storage.setHidden(cursor.getInt(8));
				storages.add(storage);
			}
			storageAdapter.setStorages(storages);
			storageAdapter.notifyDataSetChanged();
			// Moves the ListView selection only when it differs from currentStorageId.
			// findPositionById is called with true, so a storage that no longer exists gives null
			// and the selection is left alone. Because of the two synthetic rows, the third real
			// storage sits at index 4.
			if (storagesView.getSelectedItemId() != currentStorageId) {
				Integer selectedIndex = storageAdapter.findPositionById(currentStorageId, true);
				if (selectedIndex != null) {
					storagesView.setSelection(selectedIndex);
				}
			}
		}
	}

	/**
	 * The column indexes follow the cols array in loadMeasurements. Nullable columns are checked
	 * with isNull, so a missing value leaves the Measurement's default in place. Only columns 0,
	 * 1, 2 and 8 are read without a check.
	 */
	private class MeasurementLoadListener implements Loader.OnLoadCompleteListener<Cursor> {
		@Override
		public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
			// The count is checked before iterating. INVISIBLE hides the list but keeps its layout
			// space, and the empty-state text is shown in its place.
			if (cursor.getCount() == 0) {
				findViewById(R.id.text_no_images).setVisibility(View.VISIBLE);
				measurementsView.setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.text_no_images).setVisibility(View.GONE);
				measurementsView.setVisibility(View.VISIBLE);
			}

			List<Measurement> measurements = new ArrayList<>();
			while (cursor.moveToNext()) {
				final Measurement measurement = new Measurement();
				measurement.setMeasurementId(cursor.getInt(0));
				measurement.setPictureName(cursor.getString(1));
				measurement.setExtension(cursor.getString(2));
				if (!cursor.isNull(3)) {
					measurement.setVolume(cursor.getDouble(3));
				}
				if (!cursor.isNull(4)) {
					measurement.setPreexisting(cursor.getInt(4));
				}
				if (!cursor.isNull(5)) {
					measurement.setGroupId(cursor.getInt(5));
				}
				if (!cursor.isNull(6)) {
					measurement.setStorageId(cursor.getInt(6));
				}
				if (!cursor.isNull(7)) {
					measurement.setTimberTypeId(cursor.getInt(7));
				}
				measurement.setUploaded(cursor.getInt(8));
				if (!cursor.isNull(9)) {
					measurement.setComment(cursor.getString(9));
				}
				if (!cursor.isNull(10)) {
					measurement.setImageHash(cursor.getInt(10));
				}
				if (!cursor.isNull(11)) {
					measurement.setVersionCode(cursor.getInt(11));
				}
				if (!cursor.isNull(12)) {
					measurement.setType(cursor.getInt(12));
				}
				if (!cursor.isNull(13)) {
					measurement.setCoef(cursor.getDouble(13));
				}
				if (!cursor.isNull(14)) {
					measurement.setDrivePath(cursor.getString(14));
				}
				if (!cursor.isNull(15)) {
					measurement.setMeasured(cursor.getInt(15));
				}
				if (!cursor.isNull(16)) {
					measurement.setFormula(cursor.getInt(16));
				}
				if (!cursor.isNull(17)) {
					measurement.setApiMeasurementId(cursor.getInt(17));
				}
				if (!cursor.isNull(18)) {
					measurement.setRefType(cursor.getInt(18));
				}
				measurements.add(measurement);
			}
			measurementAdapter.setItems(measurements);
			measurementAdapter.notifyDataSetChanged();
			// Hides select-all when there is nothing to select.
			if (measurementAdapter.getItemCount() == 0) {
				selectAllButton.setVisibility(View.INVISIBLE);
			} else {
				selectAllButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Row ids are the storage ids from Storage.getId, including the synthetic -2 and -1. Because
	 * hasStableIds is true, the id passed to the click listeners is that storage id, and
	 * StorageClickListener stores it directly as currentStorageId.
	 */
	class StorageAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Storage> storages;

		public StorageAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			storages = new ArrayList<>();
		}

		@Override
		public int getCount() {
			return storages.size();
		}

		@Override
		public long getItemId(int position) {
			// Out-of-range positions give id 0 here and null from getItem, so callers get no
			// exception.
			if (!isValidPosition(position)) {
				return 0;
			}
			return getItem(position).getId();
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		private boolean isValidPosition(int position) {
			return position >= 0 && position < storages.size();
		}

		@Override
		public Storage getItem(int position) {
			if (!isValidPosition(position)) {
				return null;
			}
			return storages.get(position);
		}

		/**
		 * Linear search that returns the first index whose id matches. For a missing id, a true
		 * checkForExisting returns null and a false one throws IllegalArgumentException.
		 */
		public Integer findPositionById(int id, boolean checkForExisting) {
			for (int i = 0; i < storages.size(); ++i) {
				if (storages.get(i).getId() == id) {
					return i;
				}
			}

			if (checkForExisting) {
				return null;
			} else {
				throw new IllegalArgumentException("Id " + id + " does not exist");
			}
		}

		/**
		 * Only swaps the list reference; the caller must then call notifyDataSetChanged, as
		 * StorageLoadListener does.
		 */
		public void setStorages(List<Storage> storages) {
			this.storages = storages;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// For a position out of range, the recycled view is returned as it is, which may be
			// null.
			if (!isValidPosition(position)) {
				return view;
			}
			if (view == null) {
				view = inflater.inflate(R.layout.widget_results_storage_list_item, parent, false);
			}

			final Storage storage = storages.get(position);

			final TextView nameText = (TextView) view.findViewById(R.id.text_name);
			nameText.setText(storage.getName());
			// The synthetic rows get an empty description. Real rows show their fill level
			// formatted in the Density unit with the pattern "0". The text is set in both branches
			// because recycled views keep their old text.
			if (storage.getId() == -2 || storage.getId() == -1) {
				final TextView descriptionView = (TextView) view.findViewById(R.id.text_description);
				descriptionView.setText("");
			} else {
				String formattedVolume = Injector.component().measurementFormatter().formatWithUnitPattern(storage.getFillLevel(),
						Density.INSTANCE, "0");
				final TextView descriptionView = (TextView) view.findViewById(R.id.text_description);
				descriptionView.setText(formattedVolume);
			}

			// The current storage wins over the hidden gray. Every branch sets a color because a
			// recycled view would otherwise keep the background of the row it showed before.
			if (storage.getId() == currentStorageId) {
				view.setBackgroundColor(selectedColor);
			} else if (storage.isHidden()) {
				view.setBackgroundColor(grayColor);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			return view;
		}
	}

	/**
	 * Has the public (View) signature that android:onClick handlers require.
	 */
	public void onBackButtonClick(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_results);

		selectedColor = getResources().getColor(R.color.storageList_itemSelected);
		grayColor = getResources().getColor(R.color.light_gray);

		selectedCountLayout = findViewById(R.id.rl_selected_count);
		selectedCountText = (TextView) findViewById(R.id.text_selected_count);
		emailButton = findViewById(R.id.rl_email_button);
		deleteSelectedButton = findViewById(R.id.rl_delete_selected_button);
		selectAllButton = findViewById(R.id.rl_select_all_button);
		selectAllText = (TextView) findViewById(R.id.text_select_all);
		storagesView = (ListView) findViewById(R.id.list_storages);
		measurementsView = (RecyclerView) findViewById(R.id.list_measurements);
		storageOrderSpinner = (Spinner) findViewById(R.id.spn_storage_order);
		isTablet = !DeviceUtils.isPhone(this);

		// State is restored before initLists, so the spinner position and the first storage and
		// measurement loads already use the saved sort, storage and group.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}

		// initLists creates measurementAdapter, which has to exist before setCallback below is
		// called.
		initLists();

		// listeners
		storageOrderSpinner.setOnItemSelectedListener(new StorageOrderListener());
		storagesView.setOnItemClickListener(new StorageClickListener());
		storagesView.setOnItemLongClickListener(new StorageLongClickListener());
		measurementAdapter.setCallback(new MeasurementEventListener());
		selectAllButton.setOnClickListener(new SelectAllClickListener());
		emailButton.setOnClickListener(new EmailClickListener());
		deleteSelectedButton.setOnClickListener(new DeleteClickListener());
	}

	/**
	 * Inflates the same menu resource as the options menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu_actions, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The helper's launcher is hidden while the screen is paused and shown again in onResume.
	 */
	@Override
	public void onPause() {
		IntercomHelper.hideLauncher();
		super.onPause();
	}

	@Override
	public void onResume() {
		IntercomHelper.showLauncher();
		super.onResume();
	}

	/**
	 * These keys must match the ones read in restoreState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("currentStorage", currentStorageId);
		outState.putInt("currentGroup", currentGroup);
		outState.putInt("currentSort", currentSort);
		super.onSaveInstanceState(outState);
	}

	/**
	 * On the first start, initLists has already started both loaders, so nothing is queried twice.
	 * After onStop they are no longer started, and a new loader is built for each, using the
	 * current filters.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (!measurementLoader.isStarted()) {
			loadMeasurements(currentGroup, currentStorageId);
		}
		if (!storageLoader.isStarted()) {
			loadStorages(currentSort);
		}
	}

	/**
	 * Stops delivery without resetting; onStart replaces both loaders on the next start.
	 */
	@Override
	protected void onStop() {
		measurementLoader.stopLoading();
		storageLoader.stopLoading();
		super.onStop();
	}

	/**
	 * Receives PileAdapter events. Single-item send and delete wrap the item in a one-element list
	 * so they go through the same sendByEmail and confirmDelete paths as a multi-selection.
	 */
	class MeasurementEventListener implements PileAdapter.PileCallback {
		@Override
		public void sendPile(boolean includeMeasurements, Measurement item) {
			List<Measurement> list = new ArrayList<>();
			list.add(item);
			sendByEmail(list, includeMeasurements);
		}

		/**
		 * Checks run in this order: already launching, picture file present,
		 * SyncPreconditions.canSync, storage not low. Each failure returns false and leaves
		 * isLaunching false. Details are loaded into the item before it is put in the intent, and
		 * request code 0 sends the result through onActivityResult's measure branch.
		 */
		@Override
		public boolean onActivate(Measurement item) {
			if (isLaunching) {
				return false;
			}

			if (!FileUtils.exists2(PictureFiles.getPictureFilePath(context, item))) {
				PopupHelper.createTitledMessageDialog(context, context.getString(R.string.error),
						context.getString(R.string.missing_picture), true).show();
				return false;
			}
			if (!SyncPreconditions.canSync(context, item)) {
				return false;
			}
			if (DeviceUtils.isStorageLow(context)) {
				MessageDialogs.showWarning(context);
				return false;
			}
			isLaunching = true;
			Injector.component().measurementStore().loadDetails(item);
			final Intent intent = new Intent(context, MeasurePictureActivity.class);
			intent.putExtra("measurement", item);
			intent.putExtra("measure_intention", MeasureMode.MEASURE_SAVED_IMAGE);
			startActivityForResult(intent, 0);
			return true;
		}

		@Override
		public void deletePile(Measurement item) {
			List<Measurement> list = new ArrayList<>();
			list.add(item);
			confirmDelete(list);
		}

		/**
		 * Only items that are measured and whose type outputs volume add to the total. For
		 * example, three selected items with volumes 1.5, 2.0 and one unmeasured show a count of 3
		 * and a total near 3.5.
		 */
		private void updateSelectedCount(@NonNull List<Measurement> selectedItems) {
			if (selectedItems.isEmpty()) {
				selectedCountLayout.setVisibility(View.GONE);
			} else {
				final double total = selectedItems.stream()
						.filter(m -> m.isMeasured() && TypePredicatesKt.getDoesOutputVolume(m))
						.mapToDouble(Measurement::getVolume)
						.sum();
				// Adds a small offset before formatting
				final String formattedVolume = Injector.component().measurementFormatter().formatWithUnitPattern(total + 0.0001,
						Density.INSTANCE, "0.##");
				selectedCountText.setText(String.format(getString(R.string.selected_count), selectedItems.size(),
						formattedVolume));
				selectedCountLayout.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Delete and email appear as soon as one item is selected. The label turns to deselect all
		 * only when every item is selected and there is at least one: 5 of 5 shows deselect all,
		 * while 0 of 0 and 3 of 5 show select all.
		 */
		private void updateButtons(int selectedItemsCount) {
			boolean noneSelected = selectedItemsCount == 0;

			boolean selectedAll =
					selectedItemsCount == measurementAdapter.getItemCount() &&
							selectedItemsCount > 0;

			if (noneSelected) {
				deleteSelectedButton.setVisibility(View.GONE);
				emailButton.setVisibility(View.GONE);
			} else {
				deleteSelectedButton.setVisibility(View.VISIBLE);
				emailButton.setVisibility(View.VISIBLE);
			}

			if (selectedAll) {
				selectAllText.setText(R.string.deselect_all);
			} else {
				selectAllText.setText(R.string.select_all);
			}
		}

		/**
		 * Opens the pile view with request code 1, after loading details into the item. The
		 * isLaunching guard stops a second open until onActivityResult runs.
		 */
		@Override
		public boolean onSelect(Measurement item) {
			if (isLaunching) {
				return false;
			}

			isLaunching = true;
			final Injector inj = Injector.component();
			inj.measurementStore().loadDetails(item);
			final Intent intent = new Intent(context, PileViewActivity.class);
			intent.putExtra("measurement", item);
			startActivityForResult(intent, 1);
			return true;
		}

		/**
		 * The summary is refreshed only on phones; the buttons are refreshed on every device.
		 */
		@Override
		public void onSelectionChanged(List<? extends Measurement> selectedItems) {
			updateButtons(selectedItems.size());
			if (!isTablet) {
				updateSelectedCount((List<Measurement>) selectedItems);
			}
		}
	}

	/**
	 * The order of sortSelections defines the meaning of currentSort: index 0 is latest first and
	 * index 1 is alphabetical. setSelection applies a restored sort to the spinner.
	 */
	private void initLists() {
		String[] sortSelections =
				{ getResources().getString(R.string.latest_first), getResources().getString(R.string.alphabetical) };
		ArrayAdapter<String> sortOptions = new ArrayAdapter<>(this, R.layout.widget_spinner_item_green, sortSelections);
		sortOptions.setDropDownViewResource(R.layout.widget_spinner_dropdown_item_default);
		storageOrderSpinner.setAdapter(sortOptions);
		storageOrderSpinner.setSelection(currentSort);

		storageAdapter = new StorageAdapter(this);
		storagesView.setAdapter(storageAdapter);
		loadStorages(currentSort);

		measurementAdapter = new PileAdapter(this);
		measurementsView.setAdapter(measurementAdapter);
		measurementsView.setLayoutManager(new LinearLayoutManager(context));
		loadMeasurements(currentGroup, currentStorageId);

		DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
		measurementsView.addItemDecoration(divider);
	}

	/**
	 * The spinner position becomes currentSort directly, so the spinner entries and the sort
	 * branches in loadStorages must stay in the same order.
	 */
	class StorageOrderListener implements Spinner.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long rowId) {
			currentSort = position;
			loadStorages(currentSort);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	/**
	 * Engraved sends with includeMeasurements true and original with false. The selection is read
	 * when a menu item is chosen, not when the button is pressed.
	 */
	class EmailClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			PopupMenu popup = new PopupMenu(context, v);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.action_send_engraved:
							List<Measurement> list = measurementAdapter.getSelectedItems();
							sendByEmail(list, true);
							return true;
						case R.id.action_send_original:
							list = measurementAdapter.getSelectedItems();
							sendByEmail(list, false);
							return true;
						default:
							return false;
					}
				}
			});
			popup.inflate(R.menu.results_activity_email);
			popup.show();
		}
	}

	/**
	 * isBusy ignores clicks for 500 ms after one is accepted. A new Timer thread clears the flag
	 * each time. Deletion itself waits for the confirm dialog, so the flag only keeps two dialogs
	 * from opening.
	 */
	class DeleteClickListener implements View.OnClickListener {
		boolean isBusy = false;

		@Override
		public void onClick(View v) {
			if (isBusy) {
				return;
			}
			isBusy = true;
			final List<Measurement> list = measurementAdapter.getSelectedItems();
			confirmDelete(list);
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					isBusy = false;
				}
			}, 500);
		}
	}

	/**
	 * id is the storage id (-2, -1 or a real id) because of the adapter's stable ids. The
	 * selection is cleared before reloading so no items from the previous storage stay selected.
	 */
	class StorageClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			view.setBackgroundColor(selectedColor);
			currentStorageId = (int) id;
			measurementAdapter.selectAll(false);
			loadMeasurements(currentGroup, currentStorageId);
			//deselects other selections
			for (int visibleStorage = storagesView.getFirstVisiblePosition(); visibleStorage <= storagesView
					.getLastVisiblePosition(); visibleStorage++) {
				// getView is not re-run here, so the visible rows are repainted by hand. The child
				// index is the adapter position minus the first visible position: with row 3 first
				// on screen, position 5 is child 2.
				int index = visibleStorage - storagesView.getFirstVisiblePosition();
				View child = storagesView.getChildAt(index);
				Storage storage = storageAdapter.getItem(visibleStorage);
				if (child != view) {
					if (storage.isHidden()) {
						child.setBackgroundColor(grayColor);
					} else {
						child.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
		}
	}

	/**
	 * Requests email client to prompt sending measurement images.
	 */
	private void sendByEmail(List<Measurement> measurements, boolean includeMeasurements) {
		// A first pass checks every measurement before any file is written. One missing picture,
		// or, when sending engraved images, one measurement that fails the validity check, shows a
		// dialog and stops the whole send.
		for (Measurement measurement : measurements) {
			if (!FileUtils.exists2(PictureFiles.getPictureFilePath(context, measurement))) {
				WarningDialogs.createMissingPicturesDialog(context).show();
				return;
			} else if (includeMeasurements && !MeasurementFiles.isMeasurementValid(context, measurement)) {
				WarningDialogs.createImageTamperedDialog(context).show();
				return;
			}
		}

		// creates a temp folder
		final String folderPath = StoragePaths.getTemporaryImagesDir(context);
		// File names are appended to folderPath without a separator, so the directory path must
		// already end with one.
		File dir = new File(folderPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		List<String> imageNames = new ArrayList<>();
		// Sends the original picture when the item is not measured, is preexisting, has no version
		// code, or the user chose originals. Otherwise it renders the engraved overlay. Names take
		// the form picture_<millis>.extension, so a repeated send does not reuse an earlier file
		// name.
		for (Measurement measurement : measurements) {
			// Send measurement-image overlay when allowed
			if (!measurement.isMeasured() || measurement.getPreexisting() ||
					measurement.getVersionCode() == null || !includeMeasurements) {
				final String imageName =
						measurement.getPictureName() + "_" + System.currentTimeMillis() +
								"." + measurement.getExtension();
				// creates a temp image
				String destinationFile = folderPath + imageName;
				// A failed copy is only printed, and the name is still added, so its URI is
				// attached even though the copy failed.
				try {
					FileUtils.copyFileByPath(PictureFiles.getPictureFilePath(context, measurement),
							destinationFile);
				} catch (IOException e) {
					e.printStackTrace();
				}

				imageNames.add(imageName);
			} else {
				// prepare engraved image
				if (DeviceUtils.isStorageLow(context)) {
					MessageDialogs.showWarning(context);
					return;
				}
				Injector.component().measurementStore().loadDetails(measurement);
				final Bitmap noteImage;
				try {
					noteImage = MeasurementImages.renderMeasurementImage(context, measurement);
				} catch (Exception e) {
					PopupHelper.createMessage(context, getString(R.string.engraving_failed),
							true).show();
					BugsnagReporter.reportThrowable(e);
					e.printStackTrace();
					return;
				}

				final String imageName =
						measurement.getPictureName() + "_" + System.currentTimeMillis() +
								"." + measurement.getExtension();
				String imagePath = folderPath + imageName;
				// Saved at quality 75 under a name that keeps the measurement's own extension.
				FileUtils.saveBitmap(noteImage, imagePath, 75);
				imageNames.add(imageName);
			}
		}

		// The message/rfc822 type asks the chooser for email-capable apps. The read-permission
		// flag lets the receiving app open the attached URIs, which DeviceUtils builds from the
		// temporary paths.
		final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		final ArrayList<Uri> uris = new ArrayList<>();
		for (String image : imageNames) {
			Uri imageFileUri = DeviceUtils.getFileUriForPath(context, folderPath + image);
			uris.add(imageFileUri);
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		// With an empty list, for example when nothing was selected, nothing is launched, even
		// though the intent is already built.
		if (uris.isEmpty()) {
			return;
		}

		// If no app can take the intent, a toast is shown instead of crashing.
		try {
			startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(ResultsActivity.this, getString(R.string.no_email_clients),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Nothing is deleted until the user confirms; the callback then deletes the same list that was
	 * passed in here.
	 */
	private void confirmDelete(List<Measurement> selectedItems) {
		PopupHelper.createConfirmDialog(context, getString(R.string.delete_image_prompt),
				new PopupHelper.DialogClickListener() {
					@Override
					public void onClick(Dialog2 dialog) {
						deleteMeasurements(selectedItems);
					}
				}).show();
	}

	/**
	 * Each measurement is deleted from the store and both of its picture files are removed,
	 * ignoring the results of File.delete. The storage ids are collected so that, once all are
	 * gone, each storage is checked only once.
	 */
	private void deleteMeasurements(List<Measurement> selectedItems) {
		SparseIntArray storagesToDeleteIfEmpty = new SparseIntArray();
		for (Measurement measurement : selectedItems) {
			Injector.component().measurementStore().delete(measurement);
			// deletes image files
			final String path = PictureFiles.getPictureFilePath(context, measurement);
			new File(path).delete();
			final String jpegPath = PictureFiles.getPictureJpegPath(context, measurement);
			new File(jpegPath).delete();

			final Integer storageId = measurement.getStorageId();
			if (storageId != null) {
				// The SparseIntArray is used as a set: the value 1 is never read, and a repeated
				// id collapses into one key. append falls back to put for keys out of order.
				storagesToDeleteIfEmpty.append(storageId, 1);
			}
		}
		Toast.makeText(this, R.string.files_deleted, Toast.LENGTH_SHORT).show();

		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		for (int i = 0; i < storagesToDeleteIfEmpty.size(); ++i) {
			int storageId = storagesToDeleteIfEmpty.keyAt(i);
			// A storage counts as hidden here when isHidden() is true, the same flag that grays
			// rows and adds the hidden note to the info popup. Only storages that are hidden and
			// now have no live measurements are removed.
			if (isStorageHidden(storageId) && isStorageEmpty(storageId)) {
				ops.add(ContentProviderOperation.newDelete(MyContentProvider.storagesUri)
						.withSelection("_id = " + storageId, null)
						.build());
			}
		}
		if (!ops.isEmpty()) {
			try {
				// The authority string must match the provider that serves storagesUri. A failure
				// is logged and printed, and the user sees no error.
				context.getContentResolver().applyBatch("ee.almemex.AlmeMex", ops);
			} catch (RemoteException | OperationApplicationException e) {
				AppLog.logError("StorageHandler: failed to update the database");
				e.printStackTrace();
			}
			// Jumps to the first row, which is the synthetic all entry, because a storage that was
			// shown may have been removed. currentStorageId is not changed here.
			storagesView.setSelection(0);
		}
	}

	/**
	 * The projection "1" only tests whether a row exists. Rows whose deleted is NULL or 0 count as
	 * live, so a storage whose only measurement has deleted = 1 counts as empty.
	 */
	private boolean isStorageEmpty(int storageId) {
		final String where = "storage_id = " + storageId;
		final String query = where + " AND (deleted IS NULL OR deleted = 0)";
		final ContentResolver resolver = context.getContentResolver();
		final Cursor cursor = resolver.query(MyContentProvider.measurementUri,
				new String[] { "1" }, query, null, "_id ASC");
		final boolean isEmpty = !cursor.moveToFirst();
		cursor.close();
		return isEmpty;
	}

	/**
	 * An id the repository does not find gives false, so such a storage is never removed.
	 */
	private boolean isStorageHidden(int storageId) {
		Storage storage = StorageRepository.getInstance(context).findById(storageId);
		return storage != null && storage.isHidden();
	}

	/**
	 * onSaveInstanceState always writes all three keys, so the getInt default of 0 only matters
	 * for a bundle saved elsewhere.
	 */
	private void restoreState(Bundle savedInstanceState) {
		currentStorageId = savedInstanceState.getInt("currentStorage");
		currentGroup = savedInstanceState.getInt("currentGroup");
		currentSort = savedInstanceState.getInt("currentSort");
	}

	/**
	 * If every item is selected, this clears the selection; otherwise it selects all. With 3 of 5
	 * selected, all 5 become selected. notifyDataSetChanged redraws the rows.
	 */
	class SelectAllClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			boolean allSelected =
					measurementAdapter.getSelectedItems().size()
							== measurementAdapter.getItemCount();
			measurementAdapter.selectAll(!allSelected);
			measurementAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each sync tap creates and starts a new SyncController; settings and about open their screen
	 * or dialog.
	 */
	public void overflowButtonClicked(View view) {
		final PopupMenu popup = new PopupMenu(this, view);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.action_settings:
						final Intent intent = new Intent(context, AccountSettingsActivity.class);
						startActivity(intent);
						return true;
					case R.id.action_sync:
						final SyncController syncController = new SyncController(context, true, true);
						syncController.start();
						return true;
					case R.id.action_about:
						AboutDialog.show(context);
						return true;
					default:
						return false;
				}
			}
		});
		popup.inflate(R.menu.results_activity_actions);
		popup.show();
	}

	/**
	 * Maps the tapped view's tag to a group: inventory 0, incoming 1, outgoing 2, uncategorized 3,
	 * all -1. Exactly one toggle ends up checked. An unknown tag throws IllegalArgumentException,
	 * and a null tag makes the String switch throw NullPointerException. The selection is cleared
	 * before reloading.
	 */
	public void switchView(View view) {
		ToggleButton inventoryTab = (ToggleButton) findViewById(R.id.btntog_inventory_tab);
		ToggleButton incomingTab = (ToggleButton) findViewById(R.id.btntog_incoming_tab);
		ToggleButton outgoingTab = (ToggleButton) findViewById(R.id.btntog_outgoing_tab);
		ToggleButton uncategorized = (ToggleButton) findViewById(R.id.btntog_uncategorized_tab);
		ToggleButton allTab = (ToggleButton) findViewById(R.id.btntog_all_tab);
		final String tag = (String) view.getTag();
		switch (tag) {
			case "inventory":
				inventoryTab.setChecked(true);
				incomingTab.setChecked(false);
				outgoingTab.setChecked(false);
				uncategorized.setChecked(false);
				allTab.setChecked(false);
				currentGroup = 0;
				break;
			case "incoming":
				inventoryTab.setChecked(false);
				incomingTab.setChecked(true);
				outgoingTab.setChecked(false);
				uncategorized.setChecked(false);
				allTab.setChecked(false);
				currentGroup = 1;
				break;
			case "outgoing":
				inventoryTab.setChecked(false);
				incomingTab.setChecked(false);
				outgoingTab.setChecked(true);
				uncategorized.setChecked(false);
				allTab.setChecked(false);
				currentGroup = 2;
				break;
			case "uncategorized":
				inventoryTab.setChecked(false);
				incomingTab.setChecked(false);
				outgoingTab.setChecked(false);
				uncategorized.setChecked(true);
				allTab.setChecked(false);
				currentGroup = 3;
				break;
			case "all":
				inventoryTab.setChecked(false);
				incomingTab.setChecked(false);
				outgoingTab.setChecked(false);
				uncategorized.setChecked(false);
				allTab.setChecked(true);
				currentGroup = -1;
				break;
			default:
				throw new IllegalArgumentException("Illegal view. Tag: " + tag);
		}
		measurementAdapter.selectAll(false);
		loadMeasurements(currentGroup, currentStorageId);
	}

	/**
	 * Rows are limited to the current profile's account. Sort 0 puts hidden = 0 rows first, then
	 * the most recently modified, with the higher id first on a tie. Sort 1 puts visible rows
	 * first, then orders by name. Any other value passes a null order and leaves the order to the
	 * provider.
	 */
	private void loadStorages(int sort) {
		final String cols[] = MeasurementDatabaseHelper.STORAGE_COLUMNS;
		String groupSelection = "account_id="
				+ Injector.component().profileRepository().getCurrentId(this);
		String sortOrder = null;
		if (0 == sort) {
			// latest on top
			sortOrder = "hidden ASC, last_modified DESC, _id DESC";
		} else if (1 == sort) {
			sortOrder = "hidden ASC, name";
		}
		// Each call replaces storageLoader with a new loader and resets the one it replaces, so
		// only the latest one delivers. onStart and onStop act on that one.
		if (storageLoader != null) storageLoader.reset();
		storageLoader = new CursorLoader(this, MyContentProvider.storagesUri, cols,
				groupSelection, null, sortOrder);
		storageLoader.registerListener(2, new StorageLoadListener());
		storageLoader.startLoading();
	}

	/**
	 * The order of cols is the index contract with MeasurementLoadListener, so adding or moving a
	 * column means changing both.
	 */
	private void loadMeasurements(int group, int storageId) {
		final String cols[] = { "_id",
				"picture_name", "extension",
				"volume", "preexisting",
				"group_id",
				"storage_id",
				"timber_type_id",
				"uploaded",
				"comment",
				"image_hash",
				"version_code",
				"type",
				"coefficient",
				"drive_path",
				"is_measured",
				"formula",
				"api_measurement_id",
				"reference_type",
		};

		// Keeps measurements with no storage, or whose storage's hidden is not 1; this needs
		// measurementWHiddenUri to expose a hidden column.
		final String hiddenSelection = "(" + "storage_id" +
				" IS NULL OR " + "hidden" + " != "
				+ 1 + ")";
		String storageSelection = "storage_id" + " = " + storageId;
		String groupSelection = "group_id" + " = " + group;
		String account = "account_id" + "="
				+ Injector.component().profileRepository().getCurrentId(context);
		String selection = account + " AND " + "deleted" + " = 0 ";

		// Exactly one branch matches, because the flags cover every pair of storage case and group
		// case. Group 2 with storage 7 gives "account_id=N AND deleted = 0  AND group_id = 2 AND
		// storage_id = 7". Storage -2 adds the hidden filter and storage -1 adds storage_id IS
		// NULL.
		boolean all = storageId == -2;
		boolean def = storageId == -1;
		boolean is = !(all || def);
		boolean allgroups = group == -1;
		boolean nogroups = !allgroups;
		if (allgroups && all) {
			selection += " AND " + hiddenSelection;
		} else if (allgroups && def) {
			selection += " AND " + "storage_id" + " IS NULL";
		} else if (allgroups && is) {
			selection += " AND " + storageSelection;
		} else if (nogroups && all) {
			selection += " AND " + groupSelection + " AND " + hiddenSelection;
		} else if (nogroups && def) {
			selection += " AND " + groupSelection + " AND " + "storage_id" + " IS NULL";
		} else if (nogroups && is) {
			selection += " AND " + groupSelection + " AND " + storageSelection;
		}

		// Newest date_taken first; on a tie, picture_name descending.
		String sort = "date_taken" + " DESC, " + "picture_name" + " DESC";

		// As with storages, every call creates a fresh loader and resets the previous one.
		if (measurementLoader != null) measurementLoader.reset();
		measurementLoader = new CursorLoader(this, MyContentProvider.measurementWHiddenUri, cols,
				selection, null, sort);
		measurementLoader.registerListener(1, new MeasurementLoadListener());
		measurementLoader.startLoading();
	}

	/**
	 * The synthetic all and default rows return false and show no popup. Other rows list the name,
	 * length and width under the coordinates label, and the serial number, location and hidden
	 * note when present.
	 */
	class StorageLongClickListener implements ListView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (id == -2 || id == -1) {
				return false;
			}
			Storage item = storageAdapter.getItem(position);

			String msg = item.getName() + "\n\n";
			msg += "Coordinates: " + "\n";
			msg += item.getLength() + "; " + item.getWidth();
			if (item.getSerialNumber() != null) {
				msg += "\n\n" + getString(R.string.cadastral_unit) + ":" + "\n";
				msg += item.getSerialNumber();
			}
			if (item.getLocation() != null) {
				msg += "\n\n" + getString(R.string.contract) + ":" + "\n";
				msg += item.getLocation();
			}
			if (item.isHidden()) {
				msg += "\n\n" + getString(R.string.storage_is_hidden) + ":" + "\n";
			}

			PopupWindow pop = PopupHelper.createPopup(context, msg);
			// moves popup over information button;
			int xOff = view.getWidth() - view.getHeight();
			// moves popup up margin;
			int yOff = view.getHeight() * -1 / 2;

			// Measured with UNSPECIFIED specs to get the popup's natural height before it is
			// shown.
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			pop.getContentView().measure(widthMeasureSpec, heightMeasureSpec);

			int popHeight = pop.getContentView().getMeasuredHeight();

			// Amount by which the popup's bottom would pass the visible display. Example: row top
			// 1500, height 100, yOff -50 and popup height 400 give a bottom of 1950. Against a
			// visible height of 1800, the overflow is 150, so yOff becomes -200 and the popup ends
			// at the display's bottom edge.
			int overflow = (int) (ViewUtils.getAbsoluteY(view) + yOff + view.getHeight() + popHeight)
					- DeviceUtils.getVisibleDisplayHeight(ResultsActivity.this);
			if (overflow > 0) {
				yOff -= overflow;
			}
			// Anchors the popup below the row, shifted by the offsets worked out above.
			pop.showAsDropDown(view, xOff, yOff);
			return true;
		}
	}
}
