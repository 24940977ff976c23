/*
 * Shows one custom field as a labelled text input row, picking a text, whole-number or decimal
 * keyboard from the field's type, and converts between the entered text, stored defaults and
 * CustomFieldEntry values. addView2 must run first: it inflates the row, adds it to the table and
 * keeps the EditText that every other method reads. Without it, the other methods fail with
 * IllegalStateException, or with a null assertion in the state methods. The entered text survives
 * recreation through saveState and restoreState under the field key, with the view's own state
 * saving turned off.
 */
package ee.almemex.fieldwidgets

import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TextView
import ee.almemex.R
import ee.almemex.models.CustomField
import ee.almemex.models.CustomFieldEntry
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.customfields.getCustomField
import ee.almemex.util.customfields.putCustomField

/**
 * Use an [EditText] with the proper input type (decimal number, number or
 * generic text) for fields with one of these types.
 */
class TextFieldWidget(
    private val field: CustomField
) : FieldWidget {
    /** The edit text. */
    private var editText: EditText? = null

    /**
     * Only types 3, 4 and 5 are accepted, the same types createFieldWidgets sends here; any other
     * type throws IllegalArgumentException.
     */
    private fun inputTypeFor(fieldInputType: Int): Int =
        when (fieldInputType) {
            3 -> // generic text
                InputType.TYPE_CLASS_TEXT
            4 -> // number
                InputType.TYPE_CLASS_NUMBER
            // The decimal flag only modifies a number class, so it is combined with
            // TYPE_CLASS_NUMBER.
            5 -> // decimal number
                InputType.TYPE_NUMBER_FLAG_DECIMAL or
                InputType.TYPE_CLASS_NUMBER
            else -> throw IllegalArgumentException(
                "Illegal fieldInputType: $fieldInputType")
        }

    override fun addView2(parent: TableLayout) {
        val context = parent.context
        val row = LayoutInflater.from(context)
            .inflate(R.layout.widget_settings_edittext_row, parent, false)

        val textView = row.findViewById<TextView>(R.id.text)!!
        val editText = row.findViewById<EditText>(R.id.ed)!!
        this.editText = editText

        textView.text = field.name
        // An unsupported type throws here, before the row is added to parent.
        editText.inputType = inputTypeFor(field.type)

        // the entered text is saved and restored by saveState() and
        // restoreState() instead.
        editText.isSaveEnabled = false

        // Index 1 puts the row right after the table's first child.
        parent.addView(row, 1)
    }

    override fun setValue(useDefault: Boolean, internalValue: String?) {
        val editText = editText ?: error("Must call addView() first")

        val value = if (useDefault) {
            val prefs = PreferencesProvider.getPreferences(editText.context)
            prefs.getCustomField(field.key)
        } else {
            internalValue
        }

        // A null value leaves the current text as it is instead of clearing it.
        if (value != null) {
            editText.setText(value)
        }
    }

    override val key: String
        get() = this.field.key

    override val value: CustomFieldEntry
        get() {
            val editText = editText ?: error("Must call addView() first")

            // blank input means no value
            val text = editText.text
            // Whitespace-only text such as "  " becomes null, but " 7 " keeps its spaces.
            val internalValue = if (text.isBlank())
                null
            else
                editText.text.toString()
            return CustomFieldEntry(this.field.key, internalValue)
        }

    override fun saveTo(preferences: SharedPreferences.Editor) {
        val editText = editText ?: error("Must call addView() first")
        // Unlike value, blank text is written unchanged rather than turned into null.
        preferences.putCustomField(field.key, editText.text.toString())
    }

    override fun restoreState(savedInstanceState: Bundle) {
        super.restoreState(savedInstanceState)
        if (savedInstanceState.containsKey(field.key)) {
            // explicitly call setText() as this has disabled automatic restoration.
            editText!!.setText(savedInstanceState.getString(field.key))
        }
    }

    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        // The text is saved even when empty, so restoreState always finds the key and overwrites
        // the text.
        outState.putString(field.key, editText!!.text.toString())
    }
}
