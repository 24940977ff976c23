package ee.almemex.fieldwidgets

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.TableLayout
import ee.almemex.models.CustomFieldEntry

/**
 * One editable custom field shown as a table row. Implementations here keep their views only after
 * addView2() runs, and most of their other members throw an error before that.
 */
interface FieldWidget {
    /** The key of the field that this widget displays and edits. */
    val key: String

    /** The currently entered value. */
    val value: CustomFieldEntry

    /**
     * Add the view for this widget to [parent]. Must be called before any
     * other method of this class.
     */
    fun addView2(parent: TableLayout)

    /**
     * Set field value that this widget displays.
     *
     * If [useDefault] is true, [internalValue] will be ignored.
     */
    fun setValue(useDefault: Boolean, internalValue: String?)

    /**
     * Save this widget's entered value to [preferences].
     */
    fun saveTo(preferences: SharedPreferences.Editor)

    /**
     * Restore UI state from [savedInstanceState].
     */
    fun restoreState(savedInstanceState: Bundle) {
    }

    /**
     * Save UI state to [outState].
     */
    fun saveState(outState: Bundle) {
    }
}
