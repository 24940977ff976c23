/*
 * Keeps one shared, cached list of the current account's storages for the process. The first
 * getInstance call made on the main thread starts a CursorLoader, and its listener fills items and
 * sets loaded. Until then, getItems queries the content provider synchronously on every call.
 * findById, getStorageName and getVisibleItems all read through getItems, so they use the same
 * cache-or-query path. clearInstance resets the loader and drops the instance, so the next
 * getInstance builds and loads a fresh one.
 */
package ee.almemex.repo;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;

import ee.almemex.R;
import ee.almemex.db.MyContentProvider;
import ee.almemex.db.MeasurementDatabaseHelper;
import ee.almemex.inject.Injector;
import ee.almemex.models.Storage;
import ee.almemex.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StorageRepository {
	private static StorageRepository instance;
	private Context context;
	/**
	 * Created only by startLoading, and reset by clearInstance.
	 */
	private CursorLoader loader;
	private List<Storage> items;
	private boolean loadStarted = false;
	/**
	 * Only the loader listener sets this to true; until then getItems falls back to a direct
	 * query.
	 */
	private boolean loaded = false;

	private StorageRepository(Context context) {
		// Only the application context is kept, so the long-lived singleton holds no Activity.
		this.context = context.getApplicationContext();
	}

	public static void clearInstance() {
		synchronized (StorageRepository.class) {
			if (instance != null && instance.loader != null) {
				instance.loader.reset();
			}
			instance = null;
		}
	}

	public static StorageRepository getInstance(Context context) {
		synchronized (StorageRepository.class) {
			if(instance == null) {
				instance = new StorageRepository(context);
			}

			// Loading waits for DeviceUtils.isOnMainThread(), and every call retries until it starts. It
			// starts at most once per instance.
			if(!instance.loadStarted && DeviceUtils.isOnMainThread()) {
				instance.startLoading();
			}

			return instance;
		}
	}

	/**
	 * Column indices 0-8 must follow MeasurementDatabaseHelper.STORAGE_COLUMNS. The sort is stable, so storages
	 * with equal names keep the query's last_modified DESC order.
	 */
	private List<Storage> readItems(Cursor cursor) {
		List<Storage> items = new ArrayList<Storage>();

		while (cursor.moveToNext()) {
			Storage item = new Storage();
			item.setStorageId(cursor.getInt(0));
			item.setName(cursor.getString(1));
			item.setSerialNumber(cursor.getString(2));
			item.setLocation(cursor.getString(3));
			item.setLength(cursor.getDouble(4));
			item.setWidth(cursor.getDouble(5));
			item.setTimestamp(cursor.getLong(6));
			item.setFillLevel(cursor.getDouble(7));
			item.setHidden(cursor.getInt(8));
			items.add(item);
		}

		Collections.sort(items, new Comparator<Storage>() {
			@Override
			public int compare(Storage lhs, Storage rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

		return items;
	}

	private void startLoading() {
		// The account filter is fixed when loading starts. The cached list reflects the account
		// current at that moment, while the getItems fallback uses the account current at each
		// call.
		String where = "account_id=" + Injector.component().profileRepository().getCurrentId(context);
		loader = new CursorLoader(context, MyContentProvider.storagesUri, MeasurementDatabaseHelper.STORAGE_COLUMNS, where, null, "last_modified DESC");
		loader.registerListener(3, new Loader.OnLoadCompleteListener<Cursor>() {
			@Override
			public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
				// Each cursor the loader delivers replaces the cached list with a newly built one.
				items = readItems(cursor);
				loaded = true;
			}
		});
		loader.startLoading();
		// Set only after the loader is started, so a later getInstance call on the main thread
		// does not start a second loader.
		loadStarted = true;
	}

	public List<Storage> getItems() {
		if(loaded) {
			// Returns the cached list itself rather than a copy, so a caller that changes it
			// changes the cache.
			return items;
		}

		String where = "account_id=" + Injector.component().profileRepository().getCurrentId(context);
		// This runs on whatever thread calls it, and it runs on every call until the loader has
		// delivered.
		Cursor cursor = context.getContentResolver().query(MyContentProvider.storagesUri, MeasurementDatabaseHelper.STORAGE_COLUMNS, where, null, "last_modified DESC");
		List<Storage> items = readItems(cursor);
		cursor.close();
		return items;
	}

	public Storage findById(int id) {
		// A linear scan returns the first match by getId, or null when the id is absent.
		List<Storage> items = getItems();

		for(Storage item : items) {
			if(item.getId() == id) {
				return item;
			}
		}

		return null;
	}

	public String getStorageName(Integer storageId) {
		// A null id means the default storage and maps to its string resource. An id that is not
		// found returns null, not the default label.
		if (storageId == null) {
			return context.getString(R.string.default_storage);
		} else {
			Storage storage = findById(storageId);
			return storage == null ? null : storage.getName();
		}
	}

	public List<Storage> getVisibleItems() {
		// Builds a new list on each call, so callers can change it without touching the cache.
		List<Storage> items = new ArrayList<Storage>();

		for(Storage item : getItems()) {
			if(!item.isHidden()) {
				items.add(item);
			}
		}

		return items;
	}
}
