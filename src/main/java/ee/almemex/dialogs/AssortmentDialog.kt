/*
 * Builds an assortment picker dialog whose spinner lists the visible assortments from the injected
 * store and preselects the id last saved under "assortment_in_dialog". Pressing OK reports the
 * selected item id to the SelectionListener as confirmed, saves it as the next preselection, and
 * dismisses; Cancel reports false with a null id. The dialog and spinner are created once in init,
 * so show and dismiss can be called repeatedly on the same instance.
 */
package ee.almemex.dialogs

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.widget.Spinner
import ee.almemex.R
import ee.almemex.inject.Injector
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper.DialogBuilder
import ee.almemex.overlay.PopupHelper.DialogClickListener
import ee.almemex.util.ItemAdapter
import ee.almemex.util.getNullableInt
import ee.almemex.util.PreferencesProvider
import ee.almemex.util.ViewUtils

class AssortmentDialog(context: Context, callback: SelectionListener) {
    private val context: Context
    private val callback: SelectionListener
    private val dialog: Dialog
    private val spinner: Spinner
    fun dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss()
        }
    }

    fun show() {
        dialog.show()
    }

    interface SelectionListener {
        fun onSelected(confirmed: Boolean, id: Int?)
    }

    inner class OkListener : DialogClickListener {
        override fun onClick(dialog: Dialog2) {
            // Reads the adapter's item id of the selected row, not its position; this same id is
            // stored and later handed to setSpinnerSelection on the next construction.
            val id: Int = spinner.getSelectedItemId().toInt()
            callback.onSelected(true, id)
            val preferences: SharedPreferences = PreferencesProvider.getPreferences(context)
            preferences.edit().putInt("assortment_in_dialog", id).apply()
            dismiss()
        }
    }

    inner class CancelListener : DialogClickListener {
        override fun onClick(dialog: Dialog2) {
            callback.onSelected(false, null)
        }
    }

    init {
        this.context = context
        this.callback = callback
        val builder: DialogBuilder =
            DialogBuilder(context, R.layout.fragment_assortment_selection_dialog)
        // OK passes false where Cancel passes true, and OkListener calls dismiss itself after
        // storing the choice.
        builder.setPositiveButton(
            R.string.ok,
            false,
            OkListener()
        )
        builder.setNegativeButton(
            R.string.cancel,
            true,
            CancelListener()
        )
        dialog = builder.build()
        val injector = Injector.component()
        val assortments = injector.getAssortmentStore().getVisible()
        val adapter = ItemAdapter(context, false, assortments)
        spinner = dialog.findViewById(R.id.spn_assortment)
        spinner.setAdapter(adapter)
        val preferences: SharedPreferences = PreferencesProvider.getPreferences(context)
        // Before the first OK press nothing is stored under this key, so the spinner keeps
        // whatever default selection setSpinnerSelection gives a null id.
        val assortmentId: Int? = preferences.getNullableInt("assortment_in_dialog")
        ViewUtils.setSpinnerSelection(spinner, assortmentId)
    }
}
