package ee.almemex.fieldwidgets

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import ee.almemex.R
import ee.almemex.models.CustomField
import ee.almemex.models.CustomFieldEntry
import ee.almemex.ui.view.setSelectionId
import ee.almemex.util.FilterableAdapter
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.customfields.getCustomField
import ee.almemex.util.customfields.putCustomField

/**
 * Use a spinner (dropdown) with [options] for field value selection.
 */
abstract class BaseWidget(
    field: CustomField
) : FieldWidget {
    /** Context this is currently attached to, or `null`. */
    private var context: Context? = null

    /** The spinner. */
    private var spinner: Spinner? = null

    /** The adapter that is the model for [spinner]. */
    private var adapter: FilterableAdapter<String>? = null

    /** The custom field to be edited by this widget. */
    abstract val field: CustomField

    /** Labels for selection. */
    abstract val options: List<String>

    /**
     * Keeps the context, spinner and adapter for later calls, and setValue, value, saveTo and the
     * selection helpers throw until then. The row goes in at index 1, so each row added later sits
     * above the earlier ones.
     */
    override fun addView2(parent: TableLayout) {
        // setup new view from xml
        val context = parent.context
        this.context = context
        val row = LayoutInflater.from(context)
            .inflate(R.layout.widget_settings_spinner_row, parent, false)

        val textView = row.findViewById<TextView>(R.id.text)!!
        val spinner = row.findViewById<Spinner>(R.id.spn)!!

        // use the spinner view for selection, with field.name as selection title
        val adapter: FilterableAdapter<String> = FilterableAdapter(context, false, options)
        textView.text = field.name
        spinner.adapter = adapter
        this.adapter = adapter
        this.spinner = spinner

        // add
        parent.addView(row, 1)
    }

    override val key: String
        get() = this.field.key

    override fun setValue(useDefault: Boolean, internalValue: String?) {
        val context = context ?: error("Must call addView() first")

        // With useDefault the preference stored under this key is selected, and internalValue is
        // ignored.
        val value = if (useDefault) {
            val prefs = PreferencesProvider.getPreferences(context)
            prefs.getCustomField(field.key)
        } else {
            internalValue
        }
        // The value may be null, for example when no default was stored, and it is passed to
        // indexOfItem unchanged.
        setSelectedText(value)
    }

    override val value: CustomFieldEntry
        get() =
            CustomFieldEntry(this.field.key, getSelectedText())

    override fun saveTo(preferences: SharedPreferences.Editor) {
        preferences.putCustomField(field.key, getSelectedText())
    }

    override fun restoreState(savedInstanceState: Bundle) {
        super.restoreState(savedInstanceState)
        // If saveState() never wrote this key, the current selection is kept.
        if (savedInstanceState.containsKey(field.key)) {
            // the selected item id is stored as a long by saveState()
            spinner!!.setSelectionId(savedInstanceState.getLong(field.key).toInt())
        }
    }

    override fun saveState(outState: Bundle) {
        super.saveState(outState)

        // Requires addView2() to have run, because the spinner is dereferenced with !! and throws
        // before then.
        outState.putLong(field.key, spinner!!.selectedItemId)
    }

    /**
     * Get the spinner item that is currently selected in [spinner].
     *
     * @throws IllegalStateException if [spinner], [adapter] or [context] are
     * `null`.
     */
    protected fun getSelectedText(): String {
        val spinner = spinner
        val adapter = adapter
        val context = context

        // All three are checked so every helper enforces the same addView2() precondition.
        check(spinner != null && adapter != null && context != null) {
            "Must call addView() first"
        }

        // The cast holds because the adapter is built from options, which is a List<String>.
        return spinner.selectedItem as String
    }

    /**
     * Set current selection matching [selectedText] in [spinner].
     *
     * @throws IllegalStateException if [spinner], [adapter] or [context] are
     * `null`.
     */
    protected fun setSelectedText(selectedText: String?) {
        val spinner = spinner
        val adapter = adapter
        val context = context

        check(spinner != null && adapter != null && context != null) {
            "Must call addView() first"
        }

        val position = adapter.indexOfItem(selectedText)
        spinner.setSelection(position)
    }
}
