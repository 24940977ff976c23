/*
 * A DialogFragment that lists named items with a search box above them and returns the item the
 * user taps. newInstance packs the list and the default-entry options into arguments.
 * onCreateDialog inflates the layout, and setupViews wires the SearchView and builds an
 * ItemAdapter from those arguments. Typing filters the adapter and is forwarded to the
 * QueryListener. Tapping a row hides the keyboard, dismisses the dialog and then hands the item to
 * the ItemSelectionListener. The keyboard is kept hidden when the dialog opens, on selection and
 * on dismiss, and the fragment dismisses itself whenever it pauses.
 */
package ee.almemex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.DialogFragment;

import ee.almemex.R;
import ee.almemex.models.Storage;
import ee.almemex.overlay.Dialog2;
import ee.almemex.util.ItemAdapter;
import ee.almemex.util.NamedItem;
import ee.almemex.util.ViewUtils;

import java.io.Serializable;
import java.util.List;

public class SearchableListDialog extends DialogFragment
        implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private String title;
    private ItemAdapter<NamedItem> adapter;
    private ListView listView;
    private SearchView searchView;
    private ItemSelectionListener selectionListener;
    private QueryListener queryListener;

    /**
     * Runs from the dialog's dismiss listener; it touches the keyboard only while the activity
     * still exists and is not finishing.
     */
    private void hideKeyboardOnDismiss(final DialogInterface dialog) {
        Activity activity = getActivity();
        // Only hide the keyboard while the activity is still alive.
        if (activity != null && !activity.isFinishing()) {
            ViewUtils.hideKeyboard(activity);
        }
    }

    /**
     * The list must be Serializable at runtime for the cast, and it is read back in setupViews as
     * a list of NamedItem. The title is not part of the arguments, so setTitle must be called
     * before the dialog is created.
     */
    public static SearchableListDialog newInstance(List<Storage> data, boolean hasDefault, String defaultName) {
        SearchableListDialog frag = new SearchableListDialog();
        Bundle args = new Bundle();
        args.putSerializable("data", (Serializable) data);
        args.putBoolean("hasDefault", hasDefault);
        args.putString("defaultName", defaultName);
        frag.setArguments(args);
        return frag;
    }

    private void setupViews(View view) {
        // Requires the fragment to be attached, since getActivity() supplies both the search
        // service and the component name.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView sv = (SearchView) view.findViewById(R.id.search);
        this.searchView = sv;
        sv.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        sv.setIconifiedByDefault(false);
        sv.setOnQueryTextListener(this);
        sv.setOnCloseListener(this);
        // Focus is cleared so the search box does not grab input and raise the keyboard as soon as
        // the dialog opens.
        sv.clearFocus();
        ViewUtils.hideKeyboard(getActivity()); // Hide keyboard on open.

        final List<NamedItem> data = (List<NamedItem>) getArguments().getSerializable("data");
        boolean hasDefault = getArguments().getBoolean("hasDefault");
        String defaultName = getArguments().getString("defaultName");
        // hasDefault and defaultName are passed straight to ItemAdapter, which owns how the
        // default entry and prompt appear.
        this.adapter = new ItemAdapter<NamedItem>(getActivity(), hasDefault, data);
        adapter.setPromptText(defaultName);

        ListView listView = (ListView) view.findViewById(R.id.list);
        this.listView = listView;
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Avoid opening the keyboard when the dialog is dismissed.
                ViewUtils.hideKeyboard(SearchableListDialog.this);
                requireDialog().dismiss();
                if (selectionListener != null) {
                    // The clicked row's id is mapped back to a position through the adapter rather
                    // than using the reported position directly. The dialog is already dismissed
                    // before the listener runs.
                    NamedItem item = (NamedItem) adapter.getItem(adapter.getPositionForId((int) id));
                    selectionListener.onSelected(item);
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_searchable_list, null);
        setupViews(view);

        Dialog2 dialog = new Dialog2(getActivity(), R.style.transparentDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        String title = (this.title == null) ? "" : this.title;
        dialog.setTitle(title);

        // Configure the soft input mode.
        Window window = dialog.getWindow();
        // The hidden soft-input mode is set here and again in onCreateView, which reads the dialog
        // created by this method.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        dialog.setOnDismissListener(dialog1 -> hideKeyboardOnDismiss(dialog1));

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Window window = requireDialog().getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The dialog already owns the content view, so this only defers to the default
        // implementation after adjusting the window.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause means the dialog does not reappear after the app returns from
        // the background.
        dismiss();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Update the list filter with the new query.
        ((Filterable) listView.getAdapter()).getFilter().filter(TextUtils.isEmpty(newText) ? null : newText);

        if (queryListener != null)
            queryListener.onQueryChanged(newText);

        // Returning true marks the change as handled by this listener.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only drops focus to close the keyboard; it never selects an item.
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps SearchView's default close behaviour.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The type parameter is not checked against the items, which are delivered as NamedItem
     * objects.
     */
    public <T> void setSelectionListener(ItemSelectionListener<T> selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public interface ItemSelectionListener<T> {
        void onSelected(T item);
    }

    public interface QueryListener {
        /*
         * called when the search query string changes.
         */
        void onQueryChanged(String query);
    }
}
