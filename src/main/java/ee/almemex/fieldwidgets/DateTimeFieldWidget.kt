package ee.almemex.fieldwidgets

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.widget.TableLayout
import android.widget.TextView
import ee.almemex.R
import ee.almemex.models.CustomField
import ee.almemex.models.CustomFieldEntry
import ee.almemex.pilefields.FieldValues
import java.util.Calendar

/**
 * Use a button and a calendar date or date/time picker for these field types.
 */
class DateTimeFieldWidget(
    private val field: CustomField
) : FieldWidget {
    /**
     * Get the date-time millis.
     */
    private var timeMillis: Long? = null

    /** The component that shows the current selected value to the user. */
    private var valueView: TextView? = null

    /**
     * Show [DatePickerDialog] and then [TimePickerDialog] or call [setTime].
     */
    private fun showDatePicker(context: Context) {
        // Defaults to now when no value has been set yet.
        val defaultDate = Calendar.getInstance()
        
        // optionally reset to stored value
        timeMillis?.let { defaultDate.timeInMillis = it }

        val year = defaultDate.get(Calendar.YEAR)
        val month = defaultDate.get(Calendar.MONTH)
        val day = defaultDate.get(Calendar.DAY_OF_MONTH)

        val dlg = DatePickerDialog(context, R.style.DateTimePickerDialog, { _, y, m, d ->
            // start of the selected day
            val selectedDate = Calendar.getInstance()
            selectedDate.set(y, m, d, 0, 0, 0)
            selectedDate.set(Calendar.MILLISECOND, 0)

            // Type 7 goes on to a time picker. Other types keep the start of the chosen day.
            if (field.type == 7) {
                showTimePicker(context, selectedDate)
            } else {
                setTime(selectedDate.timeInMillis)
            }

        }, year, month, day)

        dlg.show()
    }

    /**
     * Show [TimePickerDialog] and then call [setTime]. If [selectedDate]
     * is set, apply the time to that date, otherwise only the time of day
     * in millis is used.
     */
    private fun showTimePicker(context: Context, selectedDate: Calendar?) {
        val defaultTime = Calendar.getInstance()

        // optionally reset to stored value
        timeMillis?.let { defaultTime.timeInMillis = it }

        val hour = defaultTime.get(Calendar.HOUR_OF_DAY)
        val minute = defaultTime.get(Calendar.MINUTE)

        TimePickerDialog(context, R.style.DateTimePickerDialog, { _, h, m ->
            val seconds: Long
            if (selectedDate == null) {
                // Time of day only, for example 13:30 gives (13*3600 + 30*60)*1000 = 48 600 000
                // ms, with no date attached.
                seconds = (h * 3600 + m * 60) * 1000L
            } else {
                // Seconds stay zero from the date picker's set() call.
                selectedDate[Calendar.HOUR_OF_DAY] = h
                selectedDate[Calendar.MINUTE] = m
                seconds = selectedDate.timeInMillis
            }

            setTime(seconds)

        }, hour, minute, DateFormat.is24HourFormat(context)).show()
    }

    override fun addView2(parent: TableLayout) {
        val context = parent.context

        val row = LayoutInflater.from(context)
            .inflate(R.layout.widget_settings_time_row, parent, false)

        val label = row.findViewById<TextView>(R.id.text_label)!!
        val value = row.findViewById<TextView>(R.id.text_value)!!

        valueView = value

        label.text = field.name
        // The shown text is derived from timeMillis, which saveState()/restoreState() carry, so
        // the view's own state saving is off.
        value.isSaveEnabled = false

        value.setOnClickListener {
            showDatePicker(context)
        }

        parent.addView(row, 1)
    }

    /**
     * Set [timeMillis] and update UI.
     */
    private fun setTime(value: Long?) {
        timeMillis = value
        updateValueText(value)
    }

    /** Update [valueView] based on current [value]. */
    private fun updateValueText(value: Long?) {
        val valueView = valueView ?: error("Must call addView() first")
        valueView.text =
            if (value == null)
                ""
            else
                FieldValues.formatDateValue(value, field.type)
    }

    override fun setValue(useDefault: Boolean, internalValue: String?) {
        if (valueView == null) {
            error("Must call addView() first")
        }

        if (!useDefault) {
            // A non-numeric internalValue throws NumberFormatException, and null clears the value.
            // With useDefault nothing changes, because saveTo stores no defaults for date/time.
            setTime(internalValue?.toLong())
        }
    }

    override val key: String
        get() = this.field.key

    override val value: CustomFieldEntry
        get() {
            if (valueView == null) {
                error("Must call addView() first")
            }
            // The decimal string of timeMillis, the same form setValue() parses back, or null when
            // unset.
            return CustomFieldEntry(this.field.key, timeMillis?.toString())
        }

    override fun saveTo(preferences: SharedPreferences.Editor) {
        // date/time values are not stored as defaults.
    }

    override fun restoreState(savedInstanceState: Bundle) {
        super.restoreState(savedInstanceState)
        if (savedInstanceState.containsKey(field.key)) {
            setTime(savedInstanceState.getLong(field.key))
        }
    }

    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        // Nothing is written when unset, so after restoreState an unset value simply stays as the
        // widget currently holds it.
        timeMillis?.let { outState.putLong(field.key, it) }
    }
}
