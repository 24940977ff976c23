/*
 * Factory methods for fixed warning dialogs. The create methods return built but unshown dialogs
 * for the caller to show, while showMemoryWarning shows its own. Three are plain PopupHelper
 * messages that differ in string and in the third argument. The limit-exceeded dialog's OK opens a
 * web page through an ACTION_VIEW intent, and the memory warning's restart button relaunches the
 * app via DeviceUtils with LauncherActivity.
 */
package ee.almemex.dialogs

import android.content.Context
import android.content.Intent
import android.net.Uri
import ee.almemex.LauncherActivity
import ee.almemex.R
import ee.almemex.overlay.Dialog2
import ee.almemex.overlay.PopupHelper
import ee.almemex.overlay.PopupHelper.DialogBuilder
import ee.almemex.overlay.PopupHelper.DialogClickListener
import ee.almemex.util.DeviceUtils

object WarningDialogs {
    @JvmStatic
    fun createImageTamperedDialog(context: Context): Dialog2 {
        // Passes a string resource id directly, where the other message dialogs resolve the string
        // first with getString.
        return PopupHelper.createMessage(context, R.string.image_tampered_warning, false)
    }

    @JvmStatic
    fun createMissingPicturesDialog(context: Context): Dialog2 {
        return PopupHelper.createMessage(
            context,
            context.getString(R.string.missing_pictures),
            true
        )
    }

    @JvmStatic
    fun createLastOnlineDisabledDialog(context: Context): Dialog2 {
        val details: String = context.getString(R.string.last_online_measurement_disabled_warning)
        return PopupHelper.createMessage(context, details, false)
    }

    @JvmStatic
    fun createLimitExceededDialog(context: Context): Dialog2 {
        val builder: DialogBuilder = DialogBuilder(context)
        builder.setMessage(R.string.limit_exceeded)
        builder.setPositiveButton(R.string.ok, true, object : DialogClickListener {
            override fun onClick(dialog: Dialog2) {
                // Opening the page through the system's ACTION_VIEW handling is the only effect of
                // OK; cancel just closes the dialog.
                val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://app.vendor.example/"))
                context.startActivity(intent)
            }
        })
        builder.setNegativeButton(R.string.cancel, true, null)
        return builder.build()
    }

    @JvmStatic
    fun showMemoryWarning(context: Context) {
        val builder: DialogBuilder = DialogBuilder(context)
        builder.setMessage(R.string.no_memory_warning_mpa)
        builder.setPositiveButton(R.string.restart, true, object : DialogClickListener {
            override fun onClick(dialog: Dialog2) {
                DeviceUtils.restartApp(context, LauncherActivity::class.java)
            }
        })
        builder.setNegativeButton(R.string.cancel, true, null)
        builder.build().show()
    }
}
