/*
 * Holds the current account's wood qualities merged with a built-in list from a string-array
 * resource, sorted by name ignoring case. The constructor calls load, which fills items at once
 * from a synchronous provider query. It then starts a CursorLoader whose deliveries rebuild items
 * with the same merge. findById, getNameById and getVisibleQualities read items directly and rely
 * on load having filled it. clearInstance resets the loader and drops the singleton.
 */
package ee.almemex.repo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;

import ee.almemex.R;
import ee.almemex.db.MyContentProvider;
import ee.almemex.db.MeasurementDatabaseHelper;
import ee.almemex.inject.Injector;
import ee.almemex.models.TimberType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WoodQualityRepository {
	private static WoodQualityRepository instance;
	private Context context;
	private CursorLoader loader;
	private List<TimberType> items;

	private WoodQualityRepository(Context context) {
		this.context = context.getApplicationContext();
		load();
	}

	public static void clearInstance() {
		synchronized (WoodQualityRepository.class) {
			if(instance != null && instance.loader != null) {
				instance.loader.reset();
			}
			instance = null;
		}
	}

	/**
	 * The lists are concatenated in argument order and then sorted. Collections.sort is stable, so
	 * entries with equal names keep that order, with built-in entries before account rows.
	 */
	private List<TimberType> mergeSorted(List<TimberType>... lists) {
		List<TimberType> merged = new ArrayList<TimberType>();

		for(List<TimberType> list : lists) {
			merged.addAll(list);
		}

		Collections.sort(merged, new Comparator<TimberType>() {
			@Override
			public int compare(TimberType lhs, TimberType rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});

		return merged;
	}

	private List<TimberType> defaultQualities() {
		List<TimberType> qualities = new ArrayList<TimberType>();
		String[] qualityNames = context.getResources().getStringArray(R.array.wood_qualities_array);

		for(int i = 0; i < qualityNames.length; i ++) {
			// Built-in entries get ids 1 to n in array order. For example, a three-name array
			// gives ids 1, 2 and 3. An account row with the same id becomes a separate entry, and
			// findById returns whichever of the two sorts first.
			qualities.add(new TimberType(i + 1, qualityNames[i]));
		}

		return qualities;
	}

	private List<TimberType> readQualities(Cursor cursor) {
		List<TimberType> qualities = new ArrayList<TimberType>();

		while (cursor.moveToNext()) {
			TimberType quality = new TimberType();
			quality.setTypeId(cursor.getInt(0));
			quality.setName(cursor.getString(1));

			// A NULL hidden column leaves hidden unset. getVisibleQualities counts only
			// Boolean.TRUE as hidden, so such a row is shown.
			if(!cursor.isNull(2)) {
				quality.setHidden(cursor.getInt(2));
			}

			qualities.add(quality);
		}

		return qualities;
	}

	public static WoodQualityRepository getInstance(Context context) {
		synchronized (WoodQualityRepository.class) {
			if(instance == null) {
				instance = new WoodQualityRepository(context);
			}

			return instance;
		}
	}

	public TimberType findById(int id) {
		for(TimberType quality : items) {
			if(id == quality.getId()) {
				return quality;
			}
		}

		return null;
	}

	public String getNameById(int id) {
		TimberType found = findById(id);

		if (found == null) {
			// When no entry has this id, a label is formatted from the id rather than returning
			// null.
			return TimberType.formatLabel(context, id);
		} else {
			return found.getName();
		}
	}

	public List<TimberType> getVisibleQualities() {
		List<TimberType> visibleQualities = new ArrayList<TimberType>(items.size());

		for(TimberType quality : items) {
			if(!Boolean.TRUE.equals(quality.isHidden())) {
				visibleQualities.add(quality);
			}
		}

		return visibleQualities;
	}

	public void load() {
		String where = "account_id=" + Injector.component().profileRepository().getCurrentId(context);
		ContentResolver cr = context.getContentResolver();
		Uri uri = MyContentProvider.woodQualityUri;
		String[] projection = MeasurementDatabaseHelper.WOOD_QUALITY_COLUMNS;

		// This synchronous query means items is filled before the constructor returns, so lookups
		// work before the loader delivers.
		Cursor cursor = cr.query(uri, projection, where, null, "name");
		items = mergeSorted(defaultQualities(), readQualities(cursor));
		cursor.close();

		// Resetting the previous loader keeps repeated load calls from leaving more than one
		// loader feeding items.
		if(loader != null) {
			loader.reset();
		}
		loader = new CursorLoader(context, uri, projection, where, null, "name");
		loader.registerListener(5, new Loader.OnLoadCompleteListener<Cursor>() {
			@Override
			public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
				// Each delivered cursor rebuilds the whole list, including the built-in entries,
				// and swaps in the new reference.
				items = mergeSorted(defaultQualities(), readQualities(cursor));
			}
		});
		loader.startLoading();
	}
}
