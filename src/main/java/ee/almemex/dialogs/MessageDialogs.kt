/*
 * Shows prompts that lead into a RadioOptionDialog. showWarning offers the prompt only when
 * DeviceUtils reports multiple storages, and shows a plain unavailable message otherwise.
 * showMessage builds a non-cancelable dialog for any string resource; its positive button opens
 * RadioOptionDialog with a null second argument, and its dismiss button only closes it.
 */
package ee.almemex.dialogs

import android.content.Context
import ee.almemex.R.string as StringIds
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper
import ee.almemex.overlay.PopupHelper.DialogBuilder
import ee.almemex.overlay.PopupHelper.DialogClickListener
import ee.almemex.util.DeviceUtils

object MessageDialogs {
    @JvmStatic
    fun showWarning(context: Context) {
        if (DeviceUtils.hasMultipleStorages(context)) {
            showMessage(context, StringIds.option_prompt)
        } else {
            PopupHelper.createMessage(context, StringIds.option_unavailable, true).show()
        }
    }

    @JvmStatic
    fun showMessage(context: Context, messageId: Int) {
        val builder: DialogBuilder = DialogBuilder(context)
        builder.setCancelable(false)
        builder.setMessage(messageId)
        builder.setPositiveButton(StringIds.positive_button, true, object : DialogClickListener {
            override fun onClick(dialog: Dialog2) {
                val dialog: RadioOptionDialog = RadioOptionDialog(context, null)
                dialog.show()
            }
        })
        builder.setNegativeButton(StringIds.dismiss_button, true, null)
        builder.build().show()
    }
}
