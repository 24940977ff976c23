/*
 * Maps an API error status code to a built dialog that the caller must show. 401 yields a
 * non-cancelable prompt whose positive button opens the unregister confirmation from
 * UnregisterDialogs. 402 shows the remaining image quota for personal accounts or a payment
 * warning otherwise. 403 and every other code produce a plain message with the code formatted into
 * it.
 */
package ee.almemex.dialogs

import android.content.Context
import ee.almemex.R
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper
import ee.almemex.overlay.PopupHelper.DialogBuilder
import ee.almemex.overlay.PopupHelper.DialogClickListener
import ee.almemex.util.ImageQuota
import ee.almemex.util.PreferencesProvider

object ErrorDialogs {
    @JvmStatic
    fun createErrorDialog(context: Context, code: Int): Dialog2 {
        val message: String
        when (code) {
            401 -> {
                val unregisterDialog: DialogBuilder = DialogBuilder(context)
                unregisterDialog.setMessage(context.getString(R.string.account_error_401_warning))
                unregisterDialog.setNegativeButton(R.string.cancel, true, null)
                unregisterDialog.setPositiveButton(
                    context.getString(R.string.unregister),
                    true,
                    object : DialogClickListener {
                        override fun onClick(dialog: Dialog2) {
                            UnregisterDialogs.createUnregisterDialog(context).show()
                        }
                    })
                unregisterDialog.setCancelable(false)
                return unregisterDialog.build()
            }
            402 -> {
                // is_personal defaults to true when the preference is unset, so a missing flag
                // shows the quota message with the count from ImageQuota formatted in.
                message = if (PreferencesProvider.getPreferences(context)
                        .getBoolean("is_personal", true)
                ) {
                    val remainingImageCount: Int = ImageQuota.getAvailableImages(context)
                    context.getString(
                        R.string.you_have_n_measurements,
                        remainingImageCount
                    )
                } else {
                    context.getString(R.string.payment_due_warning)
                }
                return PopupHelper.createMessage(context, message, true)
            }
            // 403 and the else branch differ only in the string resource; both pass false as the
            // third createMessage argument, unlike 402.
            403 -> {
                message = context.getString(R.string.account_error_warning, code)
                return PopupHelper.createMessage(context, message, false)
            }
            else -> {
                message = context.getString(R.string.api_error_warning, code)
                return PopupHelper.createMessage(context, message, false)
            }
        }
    }
}
