/*
 * Lets the user pick between two unit systems in a spinner dialog and stores the choice through
 * the injected measurement formatter. In init the spinner is preselected from the formatter's
 * current kind. Confirm translates the position back to a kind code, writes it only if it differs,
 * and reports 0 to the callback for a change or 1 for no change; Cancel also reports 1. The
 * callback is optional, so both listeners invoke it only when it is non-null.
 */
package ee.almemex.dialogs

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Spinner
import ee.almemex.R.id as IdRes
import ee.almemex.R.layout as LayoutRes
import ee.almemex.R.string as StringIds
import ee.almemex.inject.BaseInjector
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper.DialogBuilder
import ee.almemex.overlay.PopupHelper.DialogClickListener

class MeasurementModeDialog(context: Context, callback: ((Int) -> Unit)?) {
    private val context: Context
    private val callback: ((Int) -> Unit)?
    private val spinner: Spinner
    private val dialog: Dialog2
    fun show() {
        dialog.show()
    }

    private inner class ConfirmListener : DialogClickListener {
        override fun onClick(dialog: Dialog2) {
            val injector = BaseInjector.component()
            val preferencesAccessor = injector.measurementFormatter()
            // Spinner position 0 maps to 0x10000, any other position to 0x20000
            val value: Int = if (spinner.getSelectedItemPosition() == 0) 0x10000 else 0x20000
            if (value != preferencesAccessor.getUnitSystemKind()) {
                preferencesAccessor.setUnitSystem(value)
                // 0 signals that a new unit system was written; reselecting the current one falls
                // to the else branch and reports 1 without touching the formatter.
                callback?.invoke(0)
            } else {
                callback?.invoke(1)
            }
        }
    }

    private inner class CancelListener : DialogClickListener {
        override fun onClick(dialog: Dialog2) {
            callback?.invoke(1)
        }
    }

    init {
        this.context = context
        this.callback = callback
        val modes: Array<String> =
            arrayOf<String>(
                context.getString(StringIds.primary_unit_system),
                context.getString(StringIds.secondary_unit_system)
            )
        val builder: DialogBuilder =
            DialogBuilder(context, LayoutRes.dialog_spinner)
        builder.setTitle(StringIds.unit_system_title)
        builder.setPositiveButton(StringIds.positive_button, true, ConfirmListener())
        builder.setNegativeButton(StringIds.negative_button, true, CancelListener())
        dialog = builder.build()
        spinner = dialog.findViewById<Spinner>(IdRes.spn_dialog_spinner)
        val adapter =
            ArrayAdapter<String>(context, LayoutRes.spinner_item, modes)
        adapter.setDropDownViewResource(LayoutRes.spinner_dropdown_item)
        spinner.adapter = adapter
        val injector = BaseInjector.component()
        val preferencesAccessor = injector.measurementFormatter()
        // Any stored kind other than 0x10000 selects position 1, so an unrecognised code shows as
        // the secondary system and is saved as 0x20000 if the user confirms.
        spinner.setSelection(if (preferencesAccessor.getUnitSystemKind() != 0x10000) 1 else 0)
    }
}
