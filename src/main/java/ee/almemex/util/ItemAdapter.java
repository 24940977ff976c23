/*
 * Adapts a list of NamedItem objects on top of FilterableAdapter, showing each item by its name
 * and reporting item ids as stable ids. A visible prompt row sits at position 0 with id -1.
 * Id-to-position lookups scan the filtered items and add the prompt offset to the index found.
 */
package ee.almemex.util;

import android.content.Context;

import java.util.List;

/**
 * Adapter over named items that uses the item ids as stable ids.
 **/
public class ItemAdapter<T extends NamedItem> extends FilterableAdapter<T> {

	public ItemAdapter(Context context, boolean withBlank, List<T> items) {
		super(context, withBlank, items);
	}

	public ItemAdapter(Context context, boolean withBlank, List<T> items, int itemLayoutId, int dropDownLayoutId) {
		super(context, withBlank, items, itemLayoutId, dropDownLayoutId);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public long getItemId(int position) {
		if (promptVisible && position == 0) {
			// The prompt row has no item behind it, so it gets the id -1.
			return -1L;
		}
		return (((T) getItem(position)).getId());
	}

	protected long getStableId(T item) {
		return item.getId();
	}

	@Override
	protected String itemToString(T item) {
		return item.getName();
	}

	public int getPositionForId(int id) {
		if (hasStableIds()) {
			if (promptVisible && id == -1) {
				return 0;
			}
			// This is a linear scan over the filtered items, so an item hidden by the filter is
			// not found. A match at index 2 maps to position 2 plus getPromptOffset().
			for (int i = 0; i < filteredItems.size(); i++) {
				if (getStableId((T) filteredItems.get(i)) == id)
					return getPromptOffset() + i;
			}
			throw new IllegalArgumentException("Id " + id + " does not exist");
		}
		// hasStableIds always returns true here, so this branch only runs in a subclass that
		// overrides it.
		if (id >= getCount()) {
			throw new IllegalArgumentException("Trying to retrieve element " + id + ", but there are only " + getCount() + " items");
		}
		return id;
	}

	public int getPositionForBoxedId(Integer id) {
		// This has to handle both Numbers and null.
		if (hasStableIds()) {
			if (id == null
					|| (promptVisible && id == -1)) {
				return 0;
			}
			for (int i = 0; i < filteredItems.size(); i++) {
				if (getStableId((T) filteredItems.get(i)) == id)
					return getPromptOffset() + i;
			}
			// Unlike getPositionForId, a null or unknown id falls back to position 0 instead of
			// throwing.
			return 0;
		}
		if (id >= getCount()) {
			throw new IllegalArgumentException("Trying to retrieve element " + id + ", but there are only " + getCount() + " items");
		}
		return id;
	}
}
