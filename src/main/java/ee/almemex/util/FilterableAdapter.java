/*
 * Spinner adapter over a list of items that can be filtered by text, with an optional prompt row
 * at position 0 before the items. promptVisible decides whether the prompt occupies position 0,
 * and getPromptOffset shifts every item position by that row, so getCount, getItem, getLabel and
 * indexOfItem must all agree on it. ItemFilter keeps items whose string form contains the filter
 * text, case-insensitively, and publishResults swaps the shown list and re-evaluates the prompt.
 * itemToString is the single conversion used for labels, filtering and lookup, so a subclass can
 * override it to change all three.
 */
package ee.almemex.util;

import ee.almemex.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

public class FilterableAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * Android runs performFiltering on a worker thread and publishResults on the UI thread, so
     * only publishResults changes adapter state.
     */
    protected class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            String filterString = filter.toString().toLowerCase();

            FilterResults results = new FilterResults();

            List<T> filteredItems = new ArrayList<>();

            for (T item : allItems) {
                if (itemToString(item).toLowerCase().contains(filterString)) {
                    filteredItems.add(item);
                }
            }

            results.values = filteredItems;
            results.count = filteredItems.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            filteredItems = (results.values == null) ? allItems : (List<T>) results.values;
            // The prompt stays shown only if enabled and the prompt text, lowercased, contains the
            // constraint as given; a null constraint keeps it.
            promptVisible = promptEnabled && (constraint == null || promptText.toLowerCase().contains(constraint));
            notifyDataSetChanged();
        }
    }

    protected LayoutInflater inflater;

    protected boolean promptEnabled;
    protected boolean promptVisible;
    protected String promptText;

    protected List<T> allItems;
    protected List<T> filteredItems;

    protected ItemFilter filter;

    protected int dropDownLayoutId;
    protected int itemLayoutId;

    public FilterableAdapter(Context context, boolean enabled, List<T> items) {
        this(context, enabled, items, R.layout.spinner_item, R.layout.spinner_dropdown_item);
    }

    /**
     * allItems and filteredItems start as the same list, so nothing is hidden until a filter runs.
     */
    public FilterableAdapter(Context context, boolean enabled, List<T> items, int itemLayout, int dropDownLayout) {
        inflater = LayoutInflater.from(context);
        promptEnabled = enabled;
        promptVisible = enabled;
        allItems = items;
        filteredItems = items;
        itemLayoutId = itemLayout;
        dropDownLayoutId = dropDownLayout;
        filter = new ItemFilter();
        promptText = "";
    }

    /**
     * Reuses convertView when given; every layout used must contain a TextView with id
     * spinner_text.
     */
    private View createView(int layoutId, int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(layoutId, viewGroup, false);
        }

        TextView textView = view.findViewById(R.id.spinner_text);

        textView.setText(getLabel(position));

        return view;
    }

    protected int getPromptOffset() {
        return promptVisible ? 1 : 0;
    }

    public String getLabel(int position) {
        if (promptVisible && position == 0)
            return promptText;

        return itemToString(getItem(position));
    }

    protected String itemToString(T item) {
        return item.toString();
    }

    /**
     * Returns an adapter position that includes the prompt offset. A null value, an empty value
     * while the prompt is shown, and a value not found all give 0, which is the prompt row or the
     * first item.
     */
    public int indexOfItem(String value) {
        if (value == null || promptVisible && value.isEmpty())
            return 0;

        for (int i = 0; i < filteredItems.size(); i++)
            if (itemToString(filteredItems.get(i)).equals(value))
                return i + getPromptOffset();

        return 0;
    }

    /**
     * Replacing the items drops any active filter, since both lists are reset.
     */
    public void setItems(List<T> items) {
        allItems = items;
        filteredItems = items;
        notifyDataSetChanged();
    }

    public void setPromptText(String text) {
        promptText = text;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getPromptOffset() + filteredItems.size();
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        return createView(dropDownLayoutId, i, view, viewGroup);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Position 0 returns null while the prompt is shown; otherwise the position is shifted back by
     * the prompt offset.
     */
    @Override
    public T getItem(int position) {
        if (promptVisible && position == 0)
            return null;

        return filteredItems.get(position - getPromptOffset());
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(itemLayoutId, position, convertView, parent);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Changes the prompt row at once, without waiting for the next filter pass.
     */
    public void setPromptEnabled(boolean enabled) {
        promptEnabled = enabled;
        promptVisible = enabled;
        notifyDataSetChanged();
    }

    /**
     * No notifyDataSetChanged here, so views already built keep their old layout until they are
     * rebuilt.
     */
    public void setItemLayoutId(int id) {
        itemLayoutId = id;
    }
}
