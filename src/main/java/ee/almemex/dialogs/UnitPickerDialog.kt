/*
 * Lets the user pick a unit system from a spinner and reports the outcome through an optional
 * callback. The constructor builds the whole dialog: it fills the item list for the current
 * unit-system kind, adds feature-gated options and preselects the active system. show only
 * displays it. Confirm stores a changed choice and reports 0; confirming an unchanged choice or
 * cancelling reports 1.
 */
package ee.almemex.dialogs

import android.content.Context
import android.widget.Spinner
import ee.almemex.R.id as IdRes
import ee.almemex.R.layout as LayoutRes
import ee.almemex.R.string as StringIds
import ee.almemex.inject.BaseInjector
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper
import ee.almemex.util.ItemAdapter
import ee.almemex.util.SimpleNamedItem
import ee.almemex.util.features.CoreFeature
import ee.almemex.util.features.FeatureRegistry

@Suppress("unused")
class UnitPickerDialog(private val context: Context, private val callback: ((Int) -> Unit)?) {

    private val unitSystemManager = BaseInjector.component().measurementFormatter()
    private val dialog: Dialog2
    private val spinner: Spinner

    init {
        val units = mutableListOf<SimpleNamedItem>()

        // The item ids are the values later compared with getUnitSystem and passed to
        // setUnitSystemChecked, so each must be a unit-system value the formatter accepts.
        if (this.unitSystemManager.getUnitSystemKind() == 0x10000) {
            units.add(SimpleNamedItem(0x10000, this.context.getString(StringIds.unit_system_default)))
            // These extra options appear only when their features are enabled.
            if (FeatureRegistry.isFeatureEnabled(CoreFeature.RUMA_METERS)) {
                units.add(SimpleNamedItem(0x10400, this.context.getString(StringIds.unit_ruma_meters)))
            }
            if (FeatureRegistry.isFeatureEnabled(CoreFeature.PMT_FORMULA)) {
                units.add(SimpleNamedItem(0x10800, this.context.getString(StringIds.unit_pmt)))
            }
        } else {
            units.add(SimpleNamedItem(0x20000, this.context.getString(StringIds.unit_alt_system_default)))
            units.add(SimpleNamedItem(0x20400, this.context.getString(StringIds.unit_alt_system_variant)))
        }

        val builder = PopupHelper.DialogBuilder(this.context, LayoutRes.dialog_spinner)
        builder.setTitle(StringIds.unit_picker_title)
        builder.setPositiveButton(StringIds.ok, true, ConfirmListener())
        builder.setNegativeButton(StringIds.cancel, true, CancelListener())
        this.dialog = builder.build()

        // The spinner lives in the dialog_spinner layout, so it can only be looked up after
        // build().
        this.spinner = this.dialog.findViewById(IdRes.spn_dialog_spinner)
        this.spinner.adapter = ItemAdapter(this.context, false, units)

        // If no item matches the active unit system, the spinner keeps its default selection.
        val selectedUnitSystem = this.unitSystemManager.getUnitSystem()
        for (index in units.indices) {
            if (units[index].id == selectedUnitSystem) {
                this.spinner.setSelection(index)
                break
            }
        }
    }

    fun show() {
        this.dialog.show()
    }

    private inner class CancelListener : PopupHelper.DialogClickListener {
        override fun onClick(dialog: Dialog2) {
            this@UnitPickerDialog.callback?.invoke(1)
        }
    }

    private inner class ConfirmListener : PopupHelper.DialogClickListener {
        override fun onClick(dialog: Dialog2) {
            // The selected item id is read as the unit-system value and compared with the current
            // one.
            val selectedId = this@UnitPickerDialog.spinner.selectedItemId.toInt()
            // Only a changed choice is written. A null callback makes both branches silent, though
            // the new unit system is still stored.
            if (selectedId != this@UnitPickerDialog.unitSystemManager.getUnitSystem()) {
                this@UnitPickerDialog.unitSystemManager.setUnitSystemChecked(selectedId)
                this@UnitPickerDialog.callback?.invoke(0)
            } else {
                this@UnitPickerDialog.callback?.invoke(1)
            }
        }
    }
}
