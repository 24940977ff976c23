/*
 * Builds, without showing, a non-cancelable confirmation dialog for unregistering. Confirming
 * hands off to DeviceUtils.restartAndUnregister with LauncherActivity as the target class, and
 * cancel only closes the dialog. ErrorDialogs opens it from its 401 prompt.
 */
package ee.almemex.dialogs

import android.content.Context
import ee.almemex.LauncherActivity
import ee.almemex.R
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper.DialogBuilder
import ee.almemex.overlay.PopupHelper.DialogClickListener
import ee.almemex.util.DeviceUtils

object UnregisterDialogs {
    @JvmStatic
    fun createUnregisterDialog(context: Context): Dialog2 {
        val builder: DialogBuilder = DialogBuilder(context)
        builder.setMessage(context.getString(R.string.unregister_confirmation))
        builder.setNegativeButton(R.string.cancel, true, null)
        builder.setPositiveButton(
            context.getString(R.string.unregister),
            true,
            object : DialogClickListener {
                override fun onClick(dialog: Dialog2) {
                    openLauncher(context)
                }
            })
        builder.setCancelable(false)
        return builder.build()
    }

    /**
     * Passes LauncherActivity's class object along with the context.
     */
    private fun openLauncher(context: Context) {
        DeviceUtils.restartAndUnregister(context, LauncherActivity::class.java)
    }
}
