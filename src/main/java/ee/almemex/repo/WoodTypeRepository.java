/*
 * Holds the current account's wood types merged with the built-in types from
 * TimberTypes.loadTimberTypes. They are sorted by name ignoring case, with id 8 pushed to the end.
 * load fills items from a synchronous provider query, then posts to the main looper to create a
 * CursorLoader whose deliveries rebuild items the same way. clearInstance also posts to the main
 * looper, so creating and resetting the loader both happen on that thread, in posting order.
 * Lookups read items directly.
 */
package ee.almemex.repo;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import ee.almemex.db.MyContentProvider;
import ee.almemex.db.MeasurementDatabaseHelper;
import ee.almemex.inject.Injector;
import ee.almemex.models.TimberQuality;
import ee.almemex.util.TimberTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WoodTypeRepository {
	private static WoodTypeRepository instance;
	private Context context;
	private CursorLoader loader;
	private List<TimberQuality> items;

	private WoodTypeRepository(Context context) {
		this.context = context.getApplicationContext();
		load();
	}

	public static void clearInstance() {
		synchronized (WoodTypeRepository.class) {
			if(instance != null) {
				instance.stopLoader();
			}
			instance = null;
		}
	}

	/**
	 * Concatenation followed by a stable sort, for example Pine (id 2), Birch (id 3) and id 8
	 * gives Birch, Pine, then id 8.
	 */
	private List<TimberQuality> mergeSorted(List<TimberQuality>... lists) {
		List<TimberQuality> merged = new ArrayList<TimberQuality>();

		for(List<TimberQuality> list : lists) {
			merged.addAll(list);
		}

		Collections.sort(merged, new Comparator<TimberQuality>() {
			@Override
			public int compare(TimberQuality lhs, TimberQuality rhs) {
				// type 8 is always sorted last
				if(lhs.getId() == 8) {
					return 1;
				} else if(rhs.getId() == 8) {
					return -1;
				} else {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			}
		});

		return merged;
	}

	private List<TimberQuality> readTypes(Cursor cursor) {
		List<TimberQuality> types = new ArrayList<TimberQuality>();

		while (cursor.moveToNext()) {
			TimberQuality type = new TimberQuality();
			type.setTypeId(cursor.getInt(0));
			type.setName(cursor.getString(1));

			// A NULL hidden column leaves hidden unset, which getVisibleTypes treats as visible.
			if(!cursor.isNull(2)) {
				type.setHidden(cursor.getInt(2));
			}

			// Only account rows are filtered by TimberTypes.isValidTimberType; the defaults are merged in
			// unfiltered.
			if(!TimberTypes.isValidTimberType(context, type)) {
				types.add(type);
			}
		}

		return types;
	}

	public static WoodTypeRepository getInstance(Context context) {
		synchronized (WoodTypeRepository.class) {
			if(instance == null) {
				instance = new WoodTypeRepository(context);
			}

			return instance;
		}
	}

	/**
	 * The Runnable captures this instance, so it resets this instance's loader even after
	 * clearInstance has nulled the singleton.
	 */
	private void stopLoader() {
		// posted after any pending start, so a loader started later is also reset
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(loader != null) {
					loader.reset();
					loader = null;
				}
			}
		});
	}

	private void startLoading(String where) {
		// Resetting any earlier loader means repeated load calls leave a single loader writing to
		// items.
		if(loader != null) {
			loader.reset();
		}
		loader = new CursorLoader(context, MyContentProvider.woodTypeUri, MeasurementDatabaseHelper.WOOD_TYPE_COLUMNS, where, null, "name");
		loader.registerListener(4, new Loader.OnLoadCompleteListener<Cursor>() {
			@Override
			public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
				// Each delivery rebuilds the merged list from both sources and replaces the
				// reference.
				items = mergeSorted(TimberTypes.loadTimberTypes(context), readTypes(cursor));
			}
		});
		loader.startLoading();
	}

	public TimberQuality findById(int id) {
		for(TimberQuality type : items) {
			if(id == type.getId()) {
				return type;
			}
		}

		return null;
	}

	public String getNameById(int id) {
		TimberQuality found = findById(id);

		if(found == null) {
			// When no entry has this id, a label is formatted from the id rather than returning
			// null.
			return TimberQuality.formatLabel(context, id);
		} else {
			return found.getName();
		}
	}

	public List<TimberQuality> getVisibleTypes() {
		List<TimberQuality> visibleTypes = new ArrayList<TimberQuality>(items.size());

		for(TimberQuality type : items) {
			// Only Boolean.TRUE hides an entry; null or false keeps it.
			if(!Boolean.TRUE.equals(type.isHidden())) {
				visibleTypes.add(type);
			}
		}

		return visibleTypes;
	}

	public void load() {
		// Declared final so the posted Runnable can capture it. The loader therefore uses the same
		// account filter as the synchronous query, even if the account changes before the post
		// runs.
		final String where = "account_id=" + Injector.component().profileRepository().getCurrentId(context);
		Cursor cursor = context.getContentResolver().query(MyContentProvider.woodTypeUri, MeasurementDatabaseHelper.WOOD_TYPE_COLUMNS, where, null, "name");
		// Filling items synchronously means lookups work right after construction, before the
		// posted loader has delivered.
		items = mergeSorted(TimberTypes.loadTimberTypes(context), readTypes(cursor));
		cursor.close();

		// the loader is created on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				startLoading(where);
			}
		});
	}
}
